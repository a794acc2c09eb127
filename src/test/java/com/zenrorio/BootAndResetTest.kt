/*
 * Checks two background paths. The boot broadcast must re-arm the reminder and Do Not Disturb
 * restore alarms from their stored times and bring the blocked-call notification's number back to
 * the stored count. The daily periodic job must end only the contacts whose unavailable-until time
 * has passed. Both tests poll the main looper until the asynchronous result appears.
 */
package com.zenrorio

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.zenrorio.model.Contact
import com.zenrorio.receiver.ReminderAlarmReceiver
import com.zenrorio.repository.ContactStatusManager
import com.zenrorio.util.DndRestoreAlarmReceiver
import field.UnavailableResetScheduler
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the app re-plans when the phone starts, and the daily reset of unavailable contacts. */
@RunWith(RobolectricTestRunner::class)
class BootAndResetTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Before fun freshWorkManager() = bindWorkManager(app)

    /**
     * Finds the one alarm whose PendingIntent targets the receiver; single throws on none or on a
     * duplicate, so a doubled alarm fails.
     */
    private fun alarmFor(receiver: Class<*>) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .single { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    /**
     * This member wins over the package's top-level waitFor: 200 rounds of idle and 50 ms sleep,
     * about ten seconds, before failing.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(50)
        }
        error("timed out: $what")
    }

    @Test
    fun bootRearmsReminderFromAnchorAndDndRestoreAndReappliesBadge() {
        // Two days ahead, stored as the reminder anchor; after boot the reminder alarm must fire
        // at exactly this millisecond.
        val next = System.currentTimeMillis() + 2 * 86_400_000L
        // writeText does not create parent directories, so the folder comes first.
        File(app.filesDir, "reminder").mkdirs()
        File(app.filesDir, "reminder/next_trigger.json").writeText(JSONObject().put("nextTriggerAt", next).toString())
        val until = System.currentTimeMillis() + 3_600_000L
        // An hour ahead: the stored end of a timed all-unavailable period.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putLong("key_global_until", until).commit()
        // Three blocked calls are counted; the blocked-call notification still shows one.
        app.getSharedPreferences("badge_prefs", Context.MODE_PRIVATE).edit().putInt("count_blocked", 3).commit()
        // Id 1101 with number 1, so reading 3 later proves that boot rewrote it from
        // count_blocked.
        nm.notify(1101, Notification.Builder(app, "notthere_calls").setSmallIcon(R.drawable.ic_notification).setNumber(1).build())

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Runs the boot receivers queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(next, alarmFor(ReminderAlarmReceiver::class.java).triggerAtTime)
        assertEquals(until, alarmFor(DndRestoreAlarmReceiver::class.java).triggerAtTime)
        waitFor("badge reapplied") { shadowOf(nm).getNotification(1101)?.number == 3 }
        assertNotNull(nm.getNotificationChannel("notthere_calls"))
    }

    @Test
    fun dailyResetClearsOnlyPassedUnavailableTimes() {
        // Past ended a minute ago, Later ends in an hour and Open has no end; only Past may be
        // reset.
        val now = System.currentTimeMillis()
        val contacts = app.getSharedPreferences("contact_prefs", Context.MODE_PRIVATE)
        ContactStatusManager.init(app)
        // As the contact list marks them: one until a passed time, one until later, one with no end.
        listOf(
            Contact("Past", "+16502530011", customMessage = "Im Urlaub", isUnavailable = true, unavailableUntil = now - 60_000),
            Contact("Later", "+16502530012", isUnavailable = true, unavailableUntil = now + 3_600_000),
            Contact("Open", "+16502530013", isUnavailable = true)
        ).forEach { ContactStatusManager.saveContact(it); ContactStatusManager.upsertContact(it) }
        // The reset option is switched on before the job is scheduled.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("auto_reset_contacts_enabled", true).commit()

        UnavailableResetScheduler.schedule(app)
        // The CONTACTS_CHANGED broadcast marks that the job has finished its changes.
        waitFor("contacts-changed broadcast") { shadowOf(app).broadcastIntents.any { it.action == "com.zenrorio.CONTACTS_CHANGED" } }
        // Past loses its flag, its until time and its message.
        assertFalse(contacts.getBoolean("status_+16502530011", true))
        assertFalse(contacts.contains("until_+16502530011"))
        assertNull(contacts.getString("customMessage_+16502530011", null))
        assertTrue(contacts.getBoolean("status_+16502530012", false))
        assertTrue(contacts.getBoolean("status_+16502530013", false))
        // Both preference files hold the same set, and each must drop only Past's number.
        for (file in listOf("unreachable", "settings")) {
            assertEquals(setOf("+16502530012", "+16502530013"),
                app.getSharedPreferences(file, Context.MODE_PRIVATE).getStringSet("unreachable_set", null))
        }
    }
}
