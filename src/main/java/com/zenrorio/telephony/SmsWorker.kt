/*
 * Background job that texts one message to one phone number for one call, taking phone, message
 * and call timestamp from its input data. It fails for good on missing input, and ends without
 * sending when SEND_SMS is not granted or SmsSentRegistry already holds this phone and timestamp.
 * Otherwise it sends the message split into parts, records it in the registry and the missed-call
 * store, and logs the outcome. Any throwable makes WorkManager retry.
 */
package com.zenrorio.telephony

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SmsManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.field.AppStores
import app.util.AppLogger
import app.util.SmsSentRegistry
import com.zenrorio.repository.MissedCallRepository

/** Sendet die Auto-SMS an einen blockierten Anrufer (eingereiht von CallScreeningServiceImpl.scheduleSmsSend). */
class SmsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val phone = inputData.getString("phone")
        val message = inputData.getString("message")
        // A missing timestamp becomes 0L, and that 0 is the value both the registry check and the
        // mark use.
        val callTs = inputData.getLong("callTs", 0L)
        if (phone.isNullOrBlank() || message.isNullOrBlank()) return Result.failure()

        // Policy: SEND_SMS-Berechtigung (den globalen SMS-Schalter wendet CallScreeningServiceImpl
        // auf die globale Nachricht an; die eigene SMS-Wahl eines Kontakts gilt unabhängig davon)
        if (ctx.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            AppLogger.appendLine(ctx, "SmsWorker: SKIPPED (keine SEND_SMS-Berechtigung) phone=$phone")
            // Returns success rather than failure so the job is not retried; nothing is sent.
            return Result.success()
        }
        // Pro Anruf höchstens eine SMS
        if (SmsSentRegistry.wasSent(ctx, phone, callTs)) {
            AppLogger.appendLine(ctx, "SmsWorker: SKIPPED (bereits gesendet) phone=$phone ts=$callTs")
            return Result.success()
        }

        return try {
            // The system service is used when present; getDefault is the fallback only when it
            // returns null.
            @Suppress("DEPRECATION")
            val sms = ctx.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
            // divideMessage splits long text into parts sent as one multipart message; no sent or
            // delivery intents are passed, so delivery is not reported back.
            sms.sendMultipartTextMessage(phone, null, sms.divideMessage(message), null, null)
            // Marked only after the send call returns without throwing; an exception before this
            // line leaves the registry untouched, so the retry sends again.
            SmsSentRegistry.markSent(ctx, phone, callTs)
            // Sets up the missed-call store in this worker's process before it is written.
            AppStores.init(ctx)
            MissedCallRepository.markAutoSmsSent(phone, message, System.currentTimeMillis())
            AppLogger.appendLine(ctx, "SmsWorker: SENT phone=$phone ts=$callTs")
            Result.success()
        } catch (t: Throwable) {
            AppLogger.appendLine(ctx, "SmsWorker: FEHLER phone=$phone: ${t.message}")
            // Throwable is caught, so errors as well as exceptions become a retry rather than a
            // failed job.
            Result.retry()
        }
    }
}
