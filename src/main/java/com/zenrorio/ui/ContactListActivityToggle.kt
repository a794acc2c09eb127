package com.zenrorio.ui

import android.content.SharedPreferences
import android.widget.Toast
import com.zenrorio.R
import com.zenrorio.model.Contact
import com.zenrorio.repository.ContactStatusManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The background work executed by [toggleAllUnavailable]: persists the global status and
 * preferences, marks every contact of [snapshot] unavailable, then refreshes the UI, sends the
 * broadcasts and enables DND when auto-DND is on. The toggle is always released at the end.
 */
internal suspend fun ContactListActivity.toggleAllUnavailableJob(
    prefs: SharedPreferences,
    globalMessage: String?,
    snapshot: List<Contact>
) {
    try {
        // Preference writes and contact saves run on IO; the UI calls below run after this block
        // returns.
        withContext(Dispatchers.IO) {
            // 1. Préférences globales
            prefs.edit().putBoolean("global_sms_enabled", (globalMessage != null))
                .putString("global_custom_message", globalMessage.orEmpty())
                .putBoolean("all_contacts_unavailable", true)
                .putBoolean("skip_call_log_on_block", true)
                .putBoolean("skip_missed_notification_on_block", true)
                .apply()
            // 2. Application aux contacts
            snapshot.forEach {
                it.isUnavailable = true
                // A null until-time leaves the contact unavailable with no end.
                it.unavailableUntil = null
                it.customMessage = globalMessage
                // A null message turns SMS off, both globally and for each contact.
                it.wantsSms = globalMessage != null
                ContactStatusManager.saveContact(it)
            }
            ContactStatusManager.logAutoToggleState()
        }
        // The UI is refreshed only after every contact is saved.
        refreshAdapter()
        updateToggleButtonText()
        sendAppBroadcast("com.zenrorio.BADGE_UPDATE")
        sendAppBroadcast("com.zenrorio.CONTACTS_CHANGED")
        updateServiceState()
        // Notification de succès
        Toast.makeText(
            this,
            getString(R.string.all_now_unavailable),
            Toast.LENGTH_SHORT
        ).show()
        // A missing key counts as off, so DND is left unchanged.
        if (prefs.getBoolean("auto_dnd_enabled", false)) {
            enableDnd(true)
        }
    } finally {
        // Runs even if saving throws or the job is cancelled, so the buttons are always
        // re-enabled.
        toggleInProgress = false
        setActionButtonsEnabled(true)
    }
}
