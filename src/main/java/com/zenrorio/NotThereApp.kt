package com.zenrorio

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import androidx.work.WorkManager
import com.bumptech.glide.Glide
import com.zenrorio.repository.CallLogCache
import com.zenrorio.repository.ContactStatusManager
import com.zenrorio.repository.MissedCallRepository
import com.zenrorio.util.AppSettings
import field.UnavailableResetScheduler
import app.util.LocaleHelper
import app.util.ReminderScheduler
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class NotThereApp : Application(), androidx.work.Configuration.Provider {

    /**
     * WorkManager initialises on demand, also where no start-up provider runs first (Robolectric).
     * The app's process is named after the package; WorkManager runs work only in that process.
     */
    override fun getWorkManagerConfiguration() = androidx.work.Configuration.Builder().setDefaultProcessName(packageName).build()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later launches on it
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun attachBaseContext(base: Context) {
        // The locale is applied before super.attachBaseContext so that resources resolved from the
        // base context use the chosen language.
        val newContext = LocaleHelper.setAppLocale(base)
        super.attachBaseContext(newContext)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // falls Systemänderung auftritt
        LocaleHelper.setAppLocale(this)
    }

    override fun onCreate() {
        super.onCreate()

        // Locale anwenden
        LocaleHelper.setAppLocale(this)
        log("App.onCreate -> Sprache angewendet: ${Locale.getDefault().language}")

        // Zentrale Initialisierungen
        ContactStatusManager.init(this)

        CallLogCache.initialize(this)

        // Repository initialisieren
        MissedCallRepository.init(this)

        // 👉 Kontakte im Hintergrund vorladen (nicht auf UI-Thread)
        scope.launch(Dispatchers.IO) {
            // Catching Throwable keeps a preload failure from crashing startup. Contacts then stay
            // as they were before the call.
            try {
                ContactStatusManager.loadContacts(this@NotThereApp)
                log("📇 Kontakte vorab geladen: ${ContactStatusManager.getContacts().size}")
            } catch (t: Throwable) {
                // Fehler beim Vorladen werden ignoriert
            }
        }

        // Erinnerung planen, falls gewünscht
        val ctx = applicationContext
        // The reminder is scheduled only when AppSettings.isReminderResetEnabled returns true.
        // Otherwise nothing is scheduled or cancelled here.
        if (AppSettings.isReminderResetEnabled(ctx)) {
            ReminderScheduler.schedule(ctx)
            log("🔄 Erinnerung synchronisiert (${AppSettings.getReminderResetDays(ctx)} Tage)")
        }

        // Reset-Worker planen oder canceln
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // The default is false, so without a stored setting the daily reset worker gets cancelled.
        val autoResetEnabled =
            prefs.getBoolean("auto_reset_contacts_enabled", false)

        if (autoResetEnabled) {
            UnavailableResetScheduler.schedule(this)
        } else {
            // cancelUniqueWork only affects work enqueued under exactly this name.
            WorkManager.getInstance(this)
                .cancelUniqueWork("reset_unavailable_contacts_daily")
        }

        // This runs on every start regardless of settings, so any "MissedCallCleanup" work still
        // enqueued is removed.
        WorkManager.getInstance(this)
            .cancelUniqueWork("MissedCallCleanup")
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // runCatching keeps a Glide failure during memory callbacks from crashing the process.
        runCatching { Glide.get(this).clearMemory() }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The level is passed through unchanged, and Glide decides how much to drop.
        runCatching { Glide.get(this).trimMemory(level) }
    }

    // Debug-Ausgaben werden in diesem Build nicht ausgegeben
    @Suppress("UNUSED_PARAMETER")
    private fun log(message: String) {
    }
}
