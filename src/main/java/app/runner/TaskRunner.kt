/*
 * Runs one of two jobs chosen by kind: 9 posts the uid to an entitlement endpoint and then hands
 * the callback to the activity's UI thread, and any other value reapplies the calls badge after a
 * broadcast. The three untyped slots are cast per branch, so callers must pass the types that
 * branch expects. Both branches block the calling thread, the network call up to its timeouts and
 * the badge branch for two seconds.
 */
package app.runner

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import com.zenrorio.play.AuthGateActivity
import com.zenrorio.play.DoneRunnable
import com.zenrorio.util.AppSettings
import com.zenrorio.util.CallsBadge
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Runnable that runs one of several tasks, selected by [kind].
 */
class TaskRunner(
    val p1: Any?,
    val kind: Int,
    val p2: Any?,
    val p3: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            9 -> {
                val uid = p1 as String
                val activity = p2 as AuthGateActivity
                @Suppress("UNCHECKED_CAST")
                val onDone = p3 as () -> Unit
                try {
                    val url = URL("https://functions.example/api/entitlement/ensure")
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json")
                        doOutput = true
                        // Connect and read each wait up to 7000 ms, so a stalled server holds this
                        // thread for about 14 seconds before falling through.
                        connectTimeout = 7000
                        readTimeout = 7000
                    }
                    val json = JSONObject().put("uid", uid).toString()
                    conn.outputStream.use { os ->
                        os.write(json.toByteArray(Charsets.UTF_8))
                        os.flush()
                    }
                    // Reading responseCode sends the request and waits for the reply; the status
                    // is only logged, so any result continues to the callback.
                    Log.i("AuthGate", "entitlement/ensure → HTTP ${conn.responseCode} uid=$uid")
                    // runCatching is needed because inputStream throws on error statuses.
                    runCatching { conn.inputStream.close() }
                    conn.disconnect()
                } catch (e: Exception) {
                    Log.w("AuthGate", "entitlement/ensure failed uid=$uid (continuing)", e)
                }
                try {
                    activity.runOnUiThread(DoneRunnable(activity, onDone))
                } catch (e: Throwable) {
                    // If posting to the UI thread throws, onDone runs here on the background
                    // thread, so it is still called.
                    onDone()
                }
            }
            else -> {
                // A null context throws at ctx!! inside the try, so it is only logged and
                // pendingResult is still finished.
                val ctx = p1 as Context?
                val action = p2 as String
                val pendingResult = p3 as BroadcastReceiver.PendingResult
                try {
                    CallsBadge.createChannel(ctx!!)
                    CallsBadge.reapply(ctx)
                    Log.i("BadgeReapplyReceiver", "🔁 Badge reapplied after $action → blocked=${AppSettings.getBlockedCount(ctx)}, total=${AppSettings.getBadgeTotal(ctx)}")
                    try {
                        Thread.sleep(2000)
                        // An interrupt during the sleep skips only this second pass.
                        CallsBadge.reapply(ctx) // Zweiter Reapply-Pass
                    } catch (e: InterruptedException) {}
                } catch (e: Throwable) {
                    Log.e("BadgeReapplyReceiver", "❌ Badge-Reapply fehlgeschlagen", e)
                } finally {
                    // In finally so the async broadcast is released whether the reapply succeeds
                    // or throws.
                    pendingResult.finish()
                }
            }
        }
    }
}
