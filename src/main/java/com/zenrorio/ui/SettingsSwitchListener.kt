/*
 * Handles two settings switches with one listener type, picked by kind through two constructors
 * that differ only in argument order. The auto-DND switch stores its flag in the "settings"
 * preferences and, when turned on without notification-policy access, shows a dialog leading to
 * settings. The reminder switch shows or hides the interval spinner, stores the flag and day
 * count, then either schedules through ReminderScheduler and prompts for battery-optimization
 * exemption and exact-alarm permission, or cancels the alarm and deletes the persisted file. Flags
 * are written before any permission prompt, so a declined dialog still leaves the switch value
 * saved.
 */
package com.zenrorio.ui

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import com.zenrorio.R
import com.zenrorio.receiver.ReminderAlarmReceiver
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
import app.util.ReminderScheduler

internal class SettingsSwitchListener private constructor(
    private val kind: Int,
    private val context: Context,
    private val activity: SettingsActivity,
) : CompoundButton.OnCheckedChangeListener {
    companion object {
        private const val KIND_AUTO_DND = 1
        private const val KIND_REMINDER = 0
    }

    /**
     * Argument order selects the kind: (Context, SettingsActivity) builds the auto-DND listener,
     * and the reversed order below builds the reminder listener.
     */
    internal constructor(context: Context, activity: SettingsActivity) : this(KIND_AUTO_DND, context, activity)

    internal constructor(activity: SettingsActivity, context: Context) : this(KIND_REMINDER, context, activity)

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (this.kind) {
            KIND_AUTO_DND -> {
                this.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("auto_dnd_enabled", isChecked).apply()
                if (isChecked) {
                    // The dialog appears only when enabling and access is not yet granted; turning
                    // the switch off only stores false.
                    val permission = (this.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).isNotificationPolicyAccessGranted()
                    if (!permission) {
                        val builder = AlertDialog.Builder(this.activity)
                        builder.setTitle(this.activity.getString(R.string.settings))
                        builder.setMessage(this.activity.getString(R.string.dnd_permission_needed))
                        builder.setPositiveButton(R.string.btn_open_settings, SettingsClickListener(this.activity, 4))
                        builder.setNegativeButton(R.string.cancel, null)
                        builder.show()
                    }
                }
            }
            KIND_REMINDER -> {
                this.activity.reminderIntervalSpinner.setVisibility(if (isChecked) View.VISIBLE else View.GONE)
                val sp = this.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                sp.edit().putBoolean("reminder_reset_enabled", isChecked).apply()
                // getSelectedItemPosition returns -1 when nothing is selected, and clamping turns
                // that into 0; dayOptions must not be empty, because coerceIn throws when the
                // upper bound is below 0.
                val spinnerIndex = this.activity.reminderIntervalSpinner.getSelectedItemPosition().coerceIn(0, this.activity.dayOptions.lastIndex)
                val days = this.activity.dayOptions.get(spinnerIndex)
                // The day count is saved on both branches, so turning the switch off still records
                // the spinner's value.
                sp.edit().putInt("reminder_reset_days", days).apply()
                if (isChecked) {
                    // Scheduling happens before the permission prompts, so the alarm is requested
                    // even if the user later declines them.
                    ReminderScheduler.schedule(this.activity, days)
                    val pm = this.activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    if (!pm.isIgnoringBatteryOptimizations(this.activity.getPackageName())) {
                        val builder = AlertDialog.Builder(this.activity)
                        builder.setTitle(this.activity.getString(R.string.battery_optimization_title))
                        builder.setMessage(this.activity.getString(R.string.battery_optimization_message))
                        builder.setPositiveButton(this.activity.getString(R.string.btn_disable_battery_optimization), SettingsClickListener(this.activity, 2))
                        builder.setNeutralButton(this.activity.getString(R.string.btn_vendor_settings), SettingsClickListener(this.activity, 3))
                        builder.setNegativeButton(this.activity.getString(R.string.btn_later), null)
                        builder.show()
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val am = this.activity.getSystemService(AlarmManager::class.java)
                        // Both a null AlarmManager (caught from the !! check) and any thrown
                        // exception count as exact alarms not being allowed.
                        if (!runCatching { am!!.canScheduleExactAlarms() }.getOrDefault(false)) {
                            val req = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).setData(Uri.parse("package:" + this.activity.getPackageName()))
                            // When the exact-alarm request screen cannot be started, the app
                            // details settings page is opened instead; that second call is not
                            // wrapped.
                            if (runCatching { this.activity.startActivity(req) }.exceptionOrNull() != null) {
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + this.activity.getPackageName()))
                                this.activity.startActivity(intent)
                            }
                        }
                    }
                    // Converts days to hours for the message, for example 7 days gives 168 h.
                    val hours = TimeUnit.DAYS.toHours(days.toLong())
                    val sb = StringBuilder()
                    sb.append("⏰ Erinnerung aktiviert (").append(days).append(" Tage, ~")
                    sb.append(hours).append("h)")
                    sb.toString()
                } else {
                    // Cancels the scheduled reminder alarm and clears its persisted state
                    synchronized(ReminderScheduler::class.java) {
                        val manager = this.activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        val intent = ReminderScheduler.pendingIntent(this.activity)
                        runCatching { manager.cancel(intent) }
                        runCatching {
                            // FLAG_NO_CREATE returns null when no matching broadcast exists, so
                            // nothing is created just to be cancelled; the lookup needs request
                            // code 7001 and the same receiver intent.
                            val broadcast = PendingIntent.getBroadcast(
                                this.activity,
                                7001,
                                Intent(this.activity, ReminderAlarmReceiver::class.java),
                                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
                            )
                            if (broadcast != null) {
                                manager.cancel(broadcast)
                            }
                        }
                        // Takes only the first component of the returned value; any failure while
                        // deleting is swallowed by runCatching.
                        val (file) = ReminderScheduler.persistenceFiles(this.activity)
                        runCatching {
                            if (file.exists()) {
                                file.delete()
                            }
                        }
                        Log.d("ReminderScheduler", "\ud83d\uded1 cancelReminder \u2192 Alarm gecancelt & Persistenz geleert")
                    }
                }
            }
        }
    }
}
