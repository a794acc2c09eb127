/*
 * Registers one WorkManager periodic job under a fixed unique name that runs
 * ResetUnavailableContactsWorker about once a day.
 */
package field

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.zenrorio.worker.ResetUnavailableContactsWorker
import java.util.concurrent.TimeUnit

/** Reiht den täglichen Reset abgelaufener "nicht erreichbar"-Kontakte ein (bestehender Plan bleibt). */
object UnavailableResetScheduler {
    fun schedule(ctx: Context) {
        // Because of KEEP, calling this on every start neither duplicates the job nor pushes its
        // next run back.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "reset_unavailable_contacts_daily",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ResetUnavailableContactsWorker>(1, TimeUnit.DAYS).build()
        )
    }
}
