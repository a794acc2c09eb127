/*
 * Marks every contact in the snapshot unavailable until the given time, saves each one and sets
 * global blocking preferences, all on the IO dispatcher. It then returns to the caller's context
 * to refresh the list, relabel the toggle button, turn on Do Not Disturb if auto DND is enabled,
 * send badge and contact-change broadcasts, and schedule the DND restore. The finally block clears
 * the in-progress flag and re-enables buttons even when a step throws.
 */
package com.zenrorio.ui

import android.content.SharedPreferences
import android.widget.Button
import com.zenrorio.R
import com.zenrorio.model.Contact
import com.zenrorio.repository.ContactStatusManager
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ContactListActivity.applyUnavailableToAll(
    snapshot: List<Contact>,
    prefs: SharedPreferences,
    future: Calendar,
    wantsSms: Boolean,
    finalMessage: String?,
) {
    try {
        withContext(Dispatchers.IO) {
            snapshot.forEach { contact ->
                contact.isUnavailable = true
                contact.unavailableUntil = future.timeInMillis
                contact.customMessage = if (wantsSms) finalMessage else null
                contact.wantsSms = wantsSms
                ContactStatusManager.saveContact(contact)
            }
            // global_sms_enabled is true only when SMS is wanted and the message has text, so
            // wantsSms true with a blank message stores false.
            prefs.edit()
                .putBoolean("all_contacts_unavailable", true)
                .putBoolean(
                    "global_sms_enabled",
                    wantsSms && !finalMessage.isNullOrBlank(),
                )
                .putString("global_custom_message", finalMessage ?: "")
                .putBoolean("skip_call_log_on_block", true)
                .putBoolean("skip_missed_notification_on_block", true)
                .apply()
        }
        refreshAdapter()
        findViewById<Button>(R.id.toggleAllButton)!!.text = getString(R.string.mark_all_available)
        if (prefs.getBoolean("auto_dnd_enabled", false)) {
            com.zenrorio.util.DndController.applyDnd(this, true)
        }
        sendAppBroadcast("com.zenrorio.BADGE_UPDATE")
        sendAppBroadcast("com.zenrorio.CONTACTS_CHANGED")
        // The restore is scheduled at the same millisecond value stored in each contact's
        // unavailableUntil.
        com.zenrorio.util.DndRestoreScheduler.scheduleAt(this, future.timeInMillis)
    } finally {
        // Re-enable the UI whether or not the update succeeded
        toggleInProgress = false
        setActionButtonsEnabled(true)
    }
}
