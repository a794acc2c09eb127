package com.zenrorio.worker

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zenrorio.repository.ContactStatusManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resets contacts marked as unavailable.
 *
 * The reset is only applied when "auto_reset_contacts_enabled" in the
 * "settings" SharedPreferences store is true. If any contact was reset,
 * a contacts-changed broadcast is sent to the app itself.
 */
class ResetUnavailableContactsWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        try {
            ContactStatusManager.init(applicationContext)
        } catch (e: Throwable) {
            // Initialization failures are ignored; the reset below is still attempted.
        }

        // A missing key reads as false, so the reset stays off until enabled.
        val enabled = applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getBoolean("auto_reset_contacts_enabled", false)

        if (!enabled) {
            Log.i(TAG, "ℹ️ ResetWorker: Automatisches Zurücksetzen ist deaktiviert.")
            return Result.success()
        }

        return try {
            val count = withContext(Dispatchers.IO) {
                // A stop requested before the reset yields 0, so no broadcast is sent and the run
                // still reports success.
                if (isStopped) {
                    Log.w(TAG, "⏹️ ResetWorker: Abgebrochen bevor gestartet.")
                    return@withContext 0
                }
                ContactStatusManager.loadContacts(applicationContext) // expireUnavailable sieht nur geladene Kontakte
                val updated = ContactStatusManager.expireUnavailable()
                Log.i(TAG, "✅ ResetWorker: $updated Kontakte automatisch zurückgesetzt.")
                updated
            }
            if (count > 0) {
                applicationContext.sendBroadcast(
                    Intent("com.zenrorio.CONTACTS_CHANGED")
                        .setPackage(applicationContext.packageName)
                )
            }
            Result.success()
        } catch (ce: CancellationException) {
            Log.w(TAG, "⏹️ ResetWorker: Cancelled", ce)
            throw ce
        } catch (t: Throwable) {
            // Any other failure asks WorkManager to run the work again later.
            Log.e(TAG, "❌ ResetWorker: Fehler – wird erneut versucht", t)
            Result.retry()
        }
    }

    private companion object {
        private const val TAG = "ResetUnavailableContactsWorker"
    }
}
