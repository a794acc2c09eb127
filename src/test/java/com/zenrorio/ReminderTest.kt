/*
 * Follows the unavailable-contacts reminder from the stored anchor file through the exact alarm
 * and the receiver to the unique work "reminder_notification" and the foreground service that
 * posts notification 1010. The anchor is plain JSON in filesDir, and the tests read and write it
 * directly to set up and check the series. ReminderScheduler arms the single alarm that targets
 * ReminderAlarmReceiver. The worker and the notification's actions re-plan both the anchor and the
 * alarm. bindWorkManager must run before each test so that the work lands on this test's
 * application.
 */
package com.zenrorio

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.util.ReminderScheduler
import com.zenrorio.receiver.ReminderAlarmReceiver
import com.zenrorio.service.ReminderForegroundService
import com.zenrorio.ui.UnavailableContactsActivity
import com.zenrorio.util.ReminderScheduler.Policy
import com.zenrorio.worker.ReminderWorker
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * WorkManager is one instance per process, and Robolectric keeps it from test to test with the first test's
 * application. Bind it to this test's application, as a fresh app start does.
 */
internal fun bindWorkManager(app: Application) {
    // The cast throws unless the test application is NotThereApp, which supplies the WorkManager
    // configuration.
    val config = (app as NotThereApp).workManagerConfiguration
    // setDelegate replaces the process-wide WorkManager instance that WorkManager.getInstance
    // returns.
    WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
}

/** The reminder about unavailable contacts: anchor file → exact alarm → receiver → worker → notification 1010. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L
    /**
     * A getter, so every access shadows the current AlarmManager service.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Before fun freshWorkManager() = bindWorkManager(app)

    private fun anchor(): Long = JSONObject(File(app.filesDir, "reminder/next_trigger.json").readText()).getLong("nextTriggerAt")
    /**
     * Creates the reminder directory first, because it may not exist yet in a fresh filesDir.
     */
    private fun writeAnchor(at: Long) = File(app.filesDir, "reminder").apply { mkdirs() }
        .resolve("next_trigger.json").writeText(JSONObject().put("nextTriggerAt", at).toString())

    /** The reminder alarm as the app armed it: its time, after checking it targets ReminderAlarmReceiver. */
    private fun reminderAlarm() =
        alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == ReminderAlarmReceiver::class.java.name }
    /**
     * The lookup uses single(), so it fails unless exactly one scheduled alarm targets the
     * receiver; this also checks that the alarm carries the exact-alarm action.
     */
    private fun armedReminderAt(): Long {
        val a = reminderAlarm()
        assertEquals("com.zenrorio.action.REMINDER_EXACT_ALARM", shadowOf(a.operation).savedIntent.action)
        return a.triggerAtTime
    }

    private fun awaitReminderWork(): List<WorkInfo> {
        // Polls for up to 200 × 50 ms, about 10 s, until the unique work exists and every entry
        // has finished.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("reminder_notification").get()
            if (infos.isNotEmpty() && infos.all { it.state.isFinished }) return infos
            Thread.sleep(50)
        }
        error("reminder work did not finish")
    }

    @Test
    fun alarmPostsReminderAndSetsNextAnchorThenLaterAndNowReplan() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putBoolean("reminder_reset_enabled", true).putInt("reminder_reset_days", 7).commit()
        // An anchor that fell due one minute ago.
        val due = System.currentTimeMillis() - 60_000
        writeAnchor(due)
        ReminderScheduler.schedule(app) // as NotThereApp does on start: KEEP the stored anchor
        // A past anchor is armed exactly as stored and is not pushed forward.
        assertEquals(due, armedReminderAt())

        // The alarm goes off.
        reminderAlarm().operation!!.send()
        assertEquals(WorkInfo.State.SUCCEEDED, awaitReminderWork().single().state)

        val started = shadowOf(app).nextStartedService
        assertEquals(ReminderForegroundService::class.java.name, started.component!!.className)
        // The worker only starts the service; running its onCreate and onStartCommand posts the
        // notification.
        Robolectric.buildService(ReminderForegroundService::class.java, started).create().startCommand(0, 1)
        val n = shadowOf(nm).getNotification(1010)
        assertNotNull(n)
        assertEquals("ReminderAlertChannel", n.channelId)
        assertEquals(listOf("Später", "Jetzt"), n.actions.map { it.title.toString() })
        assertTrue(app.getSharedPreferences("reminder", Context.MODE_PRIVATE).getBoolean("badge_active", false))
        assertEquals(1, app.getSharedPreferences("badge_prefs", Context.MODE_PRIVATE).getInt("count_reminder", 0))
        // The series stays on its anchor: the next reminder is due a full interval after the last one.
        assertEquals(due + 7 * day, anchor())
        assertEquals(due + 7 * day, armedReminderAt())

        // "Später": the timer starts again from now, the reminder goes away.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("reminder_reset_days", 3).commit()
        var before = System.currentTimeMillis()
        n.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // The bounds before + 3 days and after + 3 days bracket the clock read inside the action.
        assertTrue(anchor() in before + 3 * day..System.currentTimeMillis() + 3 * day)
        assertEquals(anchor(), armedReminderAt())
        assertNull(shadowOf(nm).getNotification(1010))

        // "Jetzt": also re-plans, and opens the unavailable list.
        writeAnchor(due)
        before = System.currentTimeMillis()
        n.actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(anchor() in before + 3 * day..System.currentTimeMillis() + 3 * day)
        assertEquals(anchor(), armedReminderAt())
        assertEquals(UnavailableContactsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun anchorKeptOrReplacedByPolicyAndAStaleSeriesMovesOnByWholeIntervals() {
        val now = System.currentTimeMillis()
        writeAnchor(now + 2 * day)
        // KEEP leaves a future anchor, now + 2 days, untouched even though the interval is 7 days.
        ReminderScheduler.schedule(app, 7, Policy.KEEP)
        assertEquals(now + 2 * day, anchor())
        assertEquals(now + 2 * day, armedReminderAt())

        ReminderScheduler.schedule(app, 5, Policy.REPLACE_FROM_NOW)
        assertTrue(anchor() in now + 5 * day..System.currentTimeMillis() + 5 * day)
        assertEquals(anchor(), armedReminderAt())

        // KEEP with no anchor plans from now and writes one; an anchor in the legacy plain-number form is kept.
        File(app.filesDir, "reminder/next_trigger.json").delete()
        ReminderScheduler.schedule(app, 3, Policy.KEEP)
        assertTrue(anchor() in now + 3 * day..System.currentTimeMillis() + 3 * day)
        File(app.filesDir, "reminder/next_trigger.json").writeText("${now + day}")
        ReminderScheduler.schedule(app, 3, Policy.KEEP)
        // The old plain-number form is parsed, and its value is armed.
        assertEquals(now + day, armedReminderAt())

        // After a long time off, the worker's next trigger stays on the series but lands in the future.
        writeAnchor(now - 20 * day)
        ReminderWorker.scheduleNextTrigger(app, 7)
        // Worked example: with an anchor at now − 20 days and a 7-day interval, the steps go to
        // −13, then −6, then +1 day, so the first step in the future is exactly now + 1 day.
        assertEquals(now + day, anchor())
        assertEquals(now + day, armedReminderAt())
    }

    @Test
    fun alarmAfterRebootPassesTheGuardButARepeatWithinThreeSecondsIsDropped() {
        // The last delivery before the reboot, an hour ago, is still in the guard.
        app.getSharedPreferences("reminder_receiver_guard", Context.MODE_PRIVATE).edit()
            .putLong("last_ts_alarm", System.currentTimeMillis() - 3_600_000).commit()
        // An explicit intent aimed at the receiver, with the same action the armed alarm carries.
        val alarm = Intent("com.zenrorio.action.REMINDER_EXACT_ALARM").setClass(app, ReminderAlarmReceiver::class.java)
        app.sendBroadcast(alarm)
        val first = awaitReminderWork().single().id
        app.sendBroadcast(alarm)
        // Only the first work id remains, which shows that the immediate second delivery enqueued
        // nothing.
        assertEquals(listOf(first), awaitReminderWork().map { it.id })
    }
}
