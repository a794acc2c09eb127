/*
 * Handles a dialog button by opening a system settings screen for this app, chosen by the integer
 * action: app details for 0 and 1, a battery optimisation exemption for 2, a vendor autostart or
 * battery manager for 3, and notification policy access for any other value. Actions 2 and 3 try
 * intents one after another and stop at the first that starts, ending with generic settings pages.
 * Vendor attempts go through AppSettings.tryStartActivity, which returns whether a start succeeded
 * and receives the shared tried list.
 */
package com.zenrorio.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.zenrorio.util.AppSettings
import java.util.Locale

/**
 * settingsActivity serves as the context for every startActivity call and supplies the package
 * name; action picks the branch in onClick.
 */
class SettingsClickListener(
    private val settingsActivity: SettingsActivity,
    private val action: Int
) : DialogInterface.OnClickListener {

        /**
         * The clicked button index which is ignored; the result depends only on action.
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {
        when (action) {
            0 -> {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // fromParts with a null fragment builds a "package:<packageName>" URI, which the
                // details screen uses to pick this app.
                val uri = Uri.fromParts("package", settingsActivity.packageName, null)
                intent.data = uri
                settingsActivity.startActivity(intent)
            }
            // Opens the same app details screen as action 0.
            1 -> {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", settingsActivity.packageName, null)
                intent.data = uri
                settingsActivity.startActivity(intent)
            }
            // BATTERY_OPTIMIZATION
            2 -> {
                val pm = settingsActivity.getSystemService(Context.POWER_SERVICE) as PowerManager
                // An exception while reading the exemption state is treated as not exempted, which
                // leads to the request dialog.
                val isIgnoring = Result.runCatching {
                    pm.isIgnoringBatteryOptimizations(settingsActivity.packageName)
                }.getOrElse { false }

                // When the app is already exempt, this action opens nothing.
                if (!isIgnoring) {
                    // Erzwingt den System-Dialog
                    val reqIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:${settingsActivity.packageName}"))
                    // startActivity throws when no activity handles the intent; isSuccess is then
                    // false and the fallbacks run.
                    val reqStarted = Result.runCatching { settingsActivity.startActivity(reqIntent) }.isSuccess

                    if (!reqStarted) {
                        // Fallback 1: allgemeine Akku-Optimierungsliste
                        val listStarted = Result.runCatching {
                            // First fallback: the system-wide battery optimisation list, where the
                            // user finds the app manually.
                            settingsActivity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        }.isSuccess

                        if (!listStarted) {
                            // Fallback 2: App-Details
                            settingsActivity.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:${settingsActivity.packageName}"))
                            )
                        }
                    }
                }
            }
            // AUTOSTART_SETTINGS
            3 -> {
                // One list is passed to every tryStartActivity call in this branch and is also
                // inserted into the text built at the end.
                val tried = mutableListOf<String>()
                // Lowercasing with Locale.ROOT keeps the contains checks independent of the device
                // language, for example a Turkish locale changing how "I" lowercases.
                val brand = Build.BRAND.lowercase(Locale.ROOT)
                val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)

                // MIUI
                if (manufacturer.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
                    // Each return ends onClick at the first screen that starts. Vendor blocks are
                    // not exclusive and do not stop on failure: a device matching no block, or one
                    // whose attempts all fail, continues to the generic fallback.
                    if (AppSettings.tryStartActivity(settingsActivity, Intent("miui.intent.action.OP_AUTO_START").setPackage("com.miui.securitycenter"), tried)) return
                    if (AppSettings.tryStartActivity(settingsActivity, Intent().setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"), tried)) return
                    if (AppSettings.tryStartActivity(settingsActivity, Intent().setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"), tried)) return
                    // Versteckte Apps
                    Intent().apply {
                        setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                        putExtra("package_name", settingsActivity.packageName)
                        // The extras pass the package name and the app label to the target screen;
                        // takeIf keeps the intent only if it started, and also then returns.
                        putExtra("package_label", settingsActivity.applicationInfo.loadLabel(settingsActivity.packageManager))
                    }.takeIf { AppSettings.tryStartActivity(settingsActivity, it, tried) }?.also { return }
                }

                // Samsung
                if (manufacturer.contains("samsung")) {
                    // Three component names are tried in order, each checked only when the one
                    // before did not start.
                    if (AppSettings.tryStartActivity(settingsActivity, Intent().setClassName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"), tried)) return
                    if (AppSettings.tryStartActivity(settingsActivity, Intent().setClassName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"), tried)) return
                    if (AppSettings.tryStartActivity(settingsActivity, Intent().setClassName("com.samsung.android.sm", "com.samsung.android.sm.ui.dashboard.SmartManagerDashBoardActivity"), tried)) return
                }

                // Huawei/Honor
                if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
                    // Attempts end here; as in the other blocks, a failure continues to the
                    // following checks.
                    if (AppSettings.tryStartActivity(settingsActivity, Intent().setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"), tried)) return
                    if (AppSettings.tryStartActivity(settingsActivity, Intent().setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), tried)) return
                }

                // OPPO ColorOS
                if (manufacturer.contains("oppo") || manufacturer.contains("realme")) {
                    // Four candidate components are tried in order until one starts.
                    if (AppSettings.tryStartActivity(settingsActivity, Intent().setClassName("com.coloros.privacysafecenter", "com.coloros.privacysafecenter.permission.startup.StartupAppListActivity"), tried)) return
                    if (AppSettings.tryStartActivity(settingsActivity, Intent().setClassName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"), tried)) return
                    if (AppSettings.tryStartActivity(settingsActivity, Intent().setClassName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"), tried)) return
                    if (AppSettings.tryStartActivity(settingsActivity, Intent().setClassName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"), tried)) return
                }

                // vivo/iQOO
                if (manufacturer.contains("vivo")) {
                    // The two candidates run in order; a failure of both leads to the generic
                    // fallback.
                    if (AppSettings.tryStartActivity(settingsActivity, Intent().setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"), tried)) return
                    if (AppSettings.tryStartActivity(settingsActivity, Intent().setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"), tried)) return
                }

                // OnePlus/OxygenOS
                if (manufacturer.contains("oneplus")) {
                    // The first attempt uses an action restricted to one package, the second an
                    // explicit component.
                    if (AppSettings.tryStartActivity(settingsActivity, Intent("com.android.settings.action.BACKGROUND_OPTIMIZE").setPackage("com.oneplus.security"), tried)) return
                    if (AppSettings.tryStartActivity(settingsActivity, Intent().setClassName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"), tried)) return
                }

                // Fallback
                if (!AppSettings.tryStartActivity(settingsActivity, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), tried)) {
                    // Runs only if the battery optimisation list did not start; takeIf yields the
                    // intent only when the app details screen also failed, so run reaches the
                    // general settings page only after both attempts.
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:${settingsActivity.packageName}"))
                        .takeIf { !AppSettings.tryStartActivity(settingsActivity, it, tried) }
                        ?.run {
                            // Wrapped in runCatching, so a failure of this last resort does not
                            // throw out of onClick.
                            Result.runCatching { settingsActivity.startActivity(Intent(Settings.ACTION_SETTINGS)) }
                                .onFailure { err ->
                                    "Keine Akku-/Einstellungsseite gefunden. Versuchte Intents: $tried"
                                }
                        }
                }
            }
            // NOTIFICATION_POLICY_ACCESS
            else -> {
                // The else branch covers every action value other than 0 to 3, including negative
                // ones.
                settingsActivity.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
            }
        }
    }
}
