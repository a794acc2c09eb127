/*
 * Sets up the state a timed all-unavailable period leaves, with Do Not Disturb switched to
 * priority, and checks that each way the period can end undoes it. One way is the exact alarm,
 * sent by hand; the other is the dnd_restore work, which runs when the time has already passed. A
 * third test shows that the work leaves an untimed all-unavailable state alone. assertRestored
 * reads the settings flags, the interruption filter and the broadcast actions.
 */
package com.zenrorio

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zenrorio.util.DndController
import com.zenrorio.util.DndRestoreAlarmReceiver
import com.zenrorio.util.DndRestoreScheduler
import com.zenrorio.util.DndRestoreWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The end of a timed "all unavailable": flags and Do Not Disturb go back at the stored time. */
@RunWith(RobolectricTestRunner::class)
class DndRestoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val settings get() = app.getSharedPreferences("settings", Context.MODE_PRIVATE)

    @Before fun freshWorkManager() = bindWorkManager(app)

    /** The state "all unavailable until [until]" leaves, with auto-DND on (as the contact list sets it). */
    private fun allUnavailableUntil(until: Long) {
        // Every flag the restore must undo is set to true, plus a message, so each assertion in
        // assertRestored can see a change.
        settings.edit().putBoolean("all_contacts_unavailable", true).putBoolean("global_sms_enabled", true)
            .putString("global_custom_message", "Bin weg").putBoolean("skip_call_log_on_block", true)
            .putBoolean("skip_missed_notification_on_block", true).putBoolean("auto_dnd_enabled", true)
            .putBoolean("dnd_last_applied_state", true).commit()
        // Changing the interruption filter needs notification policy access, so it is granted
        // first.
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        DndController.applyDnd(app, true)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
        // Stores the end in key_global_until and plans the restore for that time.
        DndRestoreScheduler.scheduleAt(app, until)
        assertEquals(until, settings.getLong("key_global_until", 0))
    }

    private fun assertRestored() {
        assertFalse(settings.contains("key_global_until"))
        assertFalse(settings.getBoolean("all_contacts_unavailable", true))
        assertFalse(settings.getBoolean("global_sms_enabled", true))
        assertEquals("", settings.getString("global_custom_message", null))
        assertFalse(settings.getBoolean("skip_call_log_on_block", true))
        assertFalse(settings.getBoolean("skip_missed_notification_on_block", true))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        // Reads every broadcast sent so far in the test, including those from before the restore.
        val sent = shadowOf(app).broadcastIntents.map { it.action }
        assertTrue(sent.containsAll(listOf("com.zenrorio.BADGE_UPDATE", "com.zenrorio.CONTACTS_CHANGED")))
    }

    @Test
    fun alarmAtTheStoredTimeRestoresFlagsAndDnd() {
        // An hour ahead, so only the manual send below can trigger the restore.
        val until = System.currentTimeMillis() + 3_600_000
        allUnavailableUntil(until)
        // single fails if the receiver got no alarm or got two.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.component?.className == DndRestoreAlarmReceiver::class.java.name }
        assertEquals(until, alarm.triggerAtTime)

        // Sends the PendingIntent as AlarmManager would at triggerAtTime; the idle then delivers
        // the broadcast on the main looper.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertRestored()
        // The remembered DND state is reset as well.
        assertFalse(settings.getBoolean("dnd_last_applied_state", true))
    }

    @Test
    fun workerAtTheStoredTimeRestoresFlagsAndDnd() {
        // The stored time has just passed (the alarm did not come), so the work is due at once.
        allUnavailableUntil(System.currentTimeMillis() - 1_000)
        // Polls the unique work up to 200 times with 50 ms sleeps, about ten seconds.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            // single needs exactly one work entry under dnd_restore, so scheduleAt must have
            // enqueued it under that name.
            val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dnd_restore").get().single()
            // Returns from the test on success; reaching the end of the loop means the work never
            // succeeded.
            if (info.state == WorkInfo.State.SUCCEEDED) return assertRestored()
            Thread.sleep(50)
        }
        error("DND restore work did not run")
    }

    @Test
    fun workerWithNoStoredTimeLeavesAnAllUnavailableWithoutTimerAlone() {
        // The alarm already ended the timed period; everyone is unavailable again, without a timer, when the work comes.
        settings.edit().putBoolean("all_contacts_unavailable", true).putString("global_custom_message", "Bin weg").commit()
        // Enqueued directly under the same unique name; REPLACE drops any earlier entry, so single
        // below finds this one.
        WorkManager.getInstance(app).enqueueUniqueWork("dnd_restore", ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<DndRestoreWorker>().build())
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dnd_restore").get().single()
            if (info.state == WorkInfo.State.SUCCEEDED) {
                // The worker must leave both the flag and the message untouched.
                assertTrue(settings.getBoolean("all_contacts_unavailable", false))
                return assertEquals("Bin weg", settings.getString("global_custom_message", null))
            }
            Thread.sleep(50)
        }
        error("DND restore work did not run")
    }
}
