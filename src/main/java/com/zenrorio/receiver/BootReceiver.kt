package com.zenrorio.receiver

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.UserManager
import android.util.Log
import androidx.work.WorkManager
import org.json.JSONObject
import app.util.ReminderScheduler
import com.zenrorio.util.DndRestoreScheduler
import field.UnavailableResetScheduler
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Stellt alle systemabhängigen Planungen nach Reboot / App-Update wieder her
 * und synchronisiert das DND-Handling.
 *
 * - Erinnerung: liest next_trigger.json (JSON oder Legacy-Zahl), bei Überfälligkeit sofort
 *   Zustellung + neu einplanen, sonst ExactAlarm planen bzw. initial aus Settings.
 * - ResetWorker (daily) erneut einreihen.
 * - DND: Restore-Plan erneut setzen (falls aktiv).
 */
class BootReceiver : BroadcastReceiver() {

    /**
     * Each of the three steps has its own try/catch, so a failure restoring the reminder still
     * lets the reset worker and DND steps run.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        val act = intent?.action ?: return
        val app = context.applicationContext

        // Nur relevante Broadcasts zulassen
        val ok =
            act == Intent.ACTION_BOOT_COMPLETED ||
            act == Intent.ACTION_LOCKED_BOOT_COMPLETED ||
            act == Intent.ACTION_MY_PACKAGE_REPLACED ||
            act == Intent.ACTION_USER_UNLOCKED

        if (!ok) return

        // Solange der Nutzer gesperrt ist, auf USER_UNLOCKED warten
        if (act == Intent.ACTION_BOOT_COMPLETED || act == Intent.ACTION_LOCKED_BOOT_COMPLETED) {
            val um = app.getSystemService(Context.USER_SERVICE) as UserManager
            // filesDir and the settings preferences are in credential-encrypted storage, which
            // cannot be read before unlock. The work is done on the later USER_UNLOCKED broadcast,
            // which this receiver also accepts.
            if (!um.isUserUnlocked) {
                Log.d("BootReceiver", "🔒 $act – User locked, warte auf USER_UNLOCKED")
                return
            }
        }

        // 1) Erinnerung prüfen & planen
        try {
            // --- Nächste geplante Auslösung aus next_trigger.json:
            //     unterstützt JSON ({"nextTriggerAt":...}) & Legacy-Zahl ---
            val next = readNextTriggerAt(app)
            val now = System.currentTimeMillis()

            if (next != null) {
                // A one-second margin treats a trigger in the next second as already due. For
                // example, next = now + 800 ms is delivered at once instead of arming an alarm for
                // it.
                if (next <= now + 1000) {
                    // Überfällig → sofort zustellen und neu einplanen
                    ReminderScheduler.deliverNow(app)
                    // Delivery comes first, then the series is planned again from now.
                    ReminderScheduler.reschedule(app)
                    Log.d("BootReceiver", "⏰ $act – Überfällig → sofort gefeuert + wieder eingeplant (ankert Serie)")
                } else {
                    // Noch nicht fällig → ExactAlarm wiederherstellen
                    val ok = scheduleExact(app, next)
                    // False means the alarm call threw. The stored trigger is left as it was, so
                    // the next boot or update tries again.
                    if (ok) {
                        Log.d("BootReceiver", "✅ $act – ExactAlarm wiederhergestellt @ $next")
                    } else {
                        Log.d("BootReceiver", "⚠️ $act – ExactAlarm Scheduling misslungen")
                    }
                }
            } else {
                // Kein Anker vorhanden → abhängig von Settings initial planen
                val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                val enabled = prefs.getBoolean("reminder_reset_enabled", false)
                if (enabled) {
                    // Clamped to 1..21 days. A stored 30 becomes 21, so at = now + 21 × 86,400,000
                    // ms = now + 1,814,400,000 ms.
                    val days = prefs.getInt("reminder_reset_days", 7).coerceIn(1, 21)
                    val at = now + TimeUnit.DAYS.toMillis(days.toLong())
                    // The anchor is written only after the alarm was set. A failed attempt leaves
                    // no file, so the next run repeats this initial planning.
                    if (scheduleExact(app, at)) {
                        persistNextTrigger(app, at)
                        Log.d("BootReceiver", "🆕 $act – Initialer ExactAlarm in $days Tagen @ $at (persistiert)")
                    } else {
                        Log.w("BootReceiver", "⚠️ $act – Initiales Scheduling misslungen")
                    }
                } else {
                    Log.d("BootReceiver", "ℹ️ $act – Erinnerung deaktiviert, nichts zu planen")
                }
            }
        } catch (t: Throwable) {
            Log.e("BootReceiver", "❌ Reminder restore failed", t)
        }

        // 2) Täglichen Auto-Reset erneut einreihen
        try {
            // Runs whatever the outcome of the reminder step.
            val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
            val autoEnabled = prefs.getBoolean("auto_reset_contacts_enabled", false)
            if (autoEnabled) {
                UnavailableResetScheduler.schedule(app)
                Log.d("BootReceiver", "✅ $act – ResetWorker (daily) erneut eingeplant")
            } else {
                // Deaktiviert → eventuell noch geplanten Daily-Worker stornieren
                WorkManager.getInstance(app).cancelUniqueWork("reset_unavailable_contacts_daily")
                Log.d("BootReceiver", "ℹ️ $act – ResetWorker deaktiviert (ggf. storniert)")
            }
        } catch (t: Throwable) {
            Log.e("BootReceiver", "❌ Reset worker re-schedule failed", t)
        }

        // 3) DND-Plan wieder herstellen (falls aktiv)
        try {
            DndRestoreScheduler.resume(app)
            Log.d("BootReceiver", "↩️ $act – DND-Restore ggf. wieder eingeplant")
        } catch (t: Throwable) {
            Log.e("BootReceiver", "❌ DND resume failed", t)
        }
    }

    companion object {
        /**
         * Liest die nächste geplante Erinnerungszeit (Epoch-Millis) aus next_trigger.json.
         * Unterstützt JSON ({"nextTriggerAt":...}) und Legacy (Zahl als String).
         */
        fun readNextTriggerAt(ctx: Context): Long? {
            // Any read or parse error yields null. The caller treats that as no anchor and falls
            // back to initial planning from settings.
            return try {
                val dir = File(ctx.filesDir, "reminder")
                val f = File(dir, "next_trigger.json")
                if (!f.exists()) return null
                val raw = f.readText().trim()
                if (raw.isEmpty()) return null

                // A leading brace selects the JSON form, where a missing or non-positive
                // nextTriggerAt counts as absent. Otherwise the text is parsed as a legacy plain
                // number, and non-numeric text yields null.
                if (raw.startsWith("{")) {
                    val obj = JSONObject(raw)
                    val value = obj.optLong("nextTriggerAt", 0L)
                    value.takeIf { it > 0L }
                } else {
                    raw.toLongOrNull()
                }
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * Schreibt die nächste geplante Auslösung als JSON in next_trigger.json.
         */
        fun persistNextTrigger(ctx: Context, at: Long) {
            try {
                // The directory is created on first write. Write errors are only logged, so the
                // alarm already set stays in place.
                val dir = File(ctx.filesDir, "reminder").apply { if (!exists()) mkdirs() }
                val f = File(dir, "next_trigger.json")
                val json = JSONObject().put("nextTriggerAt", at).toString()
                f.writeText(json)
            } catch (t: Throwable) {
                Log.e("BootReceiver", "❌ Schreiben next_trigger.json fehlgeschlagen", t)
            }
        }

        /**
         * Setzt einen ExactAlarm auf den Reminder-Intent.
         */
        fun scheduleExact(ctx: Context, at: Long): Boolean {
            return try {
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val pi = ReminderScheduler.pendingIntent(ctx)
                // RTC_WAKEUP with allow-while-idle fires at wall-clock time `at`, waking the
                // device even while it is idle.
                // Ohne Exact-Alarm-Erlaubnis (API 31+) ungenau statt gar nicht.
                if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) else
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                true
            } catch (t: Throwable) {
                Log.e("BootReceiver", "❌ scheduleExact failed", t)
                false
            }
        }
    }
}
