/*
 * Clears unavailability that has expired, saves each change and refreshes the list. When the
 * previous call saw unavailable contacts and none remain, it broadcasts updates, turns DND off if
 * auto DND is enabled, and cancels the scheduled restore. pendingReload carries that state between
 * calls.
 */
package com.zenrorio.ui

import android.content.Context
import com.zenrorio.repository.ContactStatusManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ContactListActivity.runRefresh(now: Long) {
    var changed = false
    val contactsSnapshot = allContacts.toList()
    // Clear unavailability that has expired
    withContext(Dispatchers.IO) {
        contactsSnapshot.forEach { contact ->
            val until = contact.unavailableUntil
            // An until equal to now counts as expired. A null until never expires here.
            if (contact.isUnavailable && until != null && until <= now) {
                contact.isUnavailable = false
                contact.unavailableUntil = null
                ContactStatusManager.saveContact(contact)
                changed = true
            }
        }
    }
    if (changed) {
        refreshAdapter()
        sendAppBroadcast("com.zenrorio.CONTACTS_CHANGED")
    }

    val stillUnavailable = allContacts.any { it.isUnavailable }
    // The last unavailable contact has just become available again
    if (pendingReload && !stillUnavailable) {
        updateToggleButtonText()
        sendAppBroadcast("com.zenrorio.BADGE_UPDATE")
        sendAppBroadcast("com.zenrorio.CONTACTS_CHANGED")
        val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
        if (prefs.getBoolean("auto_dnd_enabled", false)) {
            com.zenrorio.util.DndController.applyDnd(this, false)
        }
        com.zenrorio.util.DndRestoreScheduler.cancel(this)
    }
    pendingReload = stillUnavailable
}
