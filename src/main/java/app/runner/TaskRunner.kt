package app.runner

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import androidx.work.impl.model.f_2
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.k0_2
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.bundle.BundleReader
import com.google.firebase.firestore.core.AsyncEventListener
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.util.AsyncQueue
import com.zenrorio.play.AuthGateActivity
import com.zenrorio.play.DoneRunnable
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import androidx.work.impl.r_2
import androidx.work.impl.l0_2
import androidx.room.x_2
import emoji.BackgroundLoader
import org.json.JSONObject
import workutil.WorkIds

/**
 * Runnable that runs one of several tasks, selected by [kind].
 */
class TaskRunner(
    val p1: Any?,
    val kind: Int,
    val p2: Any?,
    val p3: Any?
) : Runnable {
    /**
     * Each kind casts p1, p2 and p3 to different types, so a kind paired with the wrong arguments
     * fails with ClassCastException at the first cast.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val holder = p1 as BackgroundLoader
                val taskSource = p2 as kotlin.reflect.w_2
                val executor = p3 as ThreadPoolExecutor
                try {
                    val provider = androidx.work.impl.model.f_2.n(holder.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val fontProviderState = provider.metadataLoader as FontMetadataLoader
                    val lock = fontProviderState.lock
                    // The executor is stored under the loader state's own lock before load is
                    // called.
                    synchronized(lock) {
                        fontProviderState.executor = executor
                    }
                    provider.metadataLoader.load(FontLoadCallback(taskSource, executor))
                } catch (th: Throwable) {
                    taskSource.r(th)
                    executor.shutdown()
                }
            }
            1 -> {
                val database = p1 as x_2
                val sql = p2 as String
                val inputArguments = p3 as List<*>
                // Always fails with a NullPointerException.
                throw NullPointerException()
            }
            2 -> {
                val workerWrapper = p1 as r_2
                val future = p2 as k0_2<*>
                val pair = p3 as l0_2

                // An interrupted or failed future counts as true, which is the value logged as
                // reschedule and passed to every listener.
                val result = try {
                    future.get() as Boolean
                } catch (e: InterruptedException) {
                    true
                } catch (e: ExecutionException) {
                    true
                }

                // Listeners are notified while workerWrapper.k is held, so they run under that
                // lock.
                synchronized(workerWrapper.k) {
                    val workGenerationId = WorkIds.generationalId(pair.c)
                    val workSpecId = workGenerationId.a
                    // Identity comparison: b runs only when c returns this exact pair object, not
                    // merely an equal one.
                    if (workerWrapper.c(workSpecId) === pair) {
                        workerWrapper.b(workSpecId)
                    }
                    androidx.work.p_2.d().a(r_2.l, "${r_2::class.java.simpleName} $workSpecId executed; reschedule = $result")

                    @Suppress("UNCHECKED_CAST")
                    val completionListeners = workerWrapper.j as ArrayList<androidx.work.impl.d_2>
                    completionListeners.forEach { listener -> listener.d(workGenerationId, result) }
                }
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val asyncEventListener = p1 as AsyncEventListener<Any?>
                val error = p3 as FirebaseFirestoreException?
                AsyncEventListener.a(asyncEventListener, p2, error)
            }
            4 -> {
                val firestoreClient = p1 as FirestoreClient
                val bundleReader = p2 as BundleReader
                val task = p3 as LoadBundleTask
                FirestoreClient.x(firestoreClient, bundleReader, task)
            }
            5 -> {
                @Suppress("UNCHECKED_CAST")
                val firestoreClient = p1 as FirestoreClient
                val str = p2 as String
                @Suppress("UNCHECKED_CAST")
                val taskCompletionSource = p3 as TaskCompletionSource<Any?>
                FirestoreClient.h(firestoreClient, str, taskCompletionSource)
            }
            6 -> {
                val firestoreClient = p1 as FirestoreClient
                val mutableList = p2 as List<*>
                @Suppress("UNCHECKED_CAST")
                val taskCompletionSource = p3 as TaskCompletionSource<Any?>
                FirestoreClient.f(firestoreClient, mutableList, taskCompletionSource)
            }
            7 -> {
                @Suppress("UNCHECKED_CAST")
                val task = p1 as Callable<Any?>
                val executor = p2 as Executor
                @Suppress("UNCHECKED_CAST")
                val taskCompletionSource = p3 as TaskCompletionSource<Any?>
                AsyncQueue.e(task, executor, taskCompletionSource)
            }
            8 -> {
                val runnable = p1 as java.lang.Runnable
                @Suppress("UNCHECKED_CAST")
                val throwableHolder = p2 as Array<Throwable?>
                val latch = p3 as Semaphore
                AsyncQueue.g(runnable, throwableHolder, latch)
            }
            9 -> {
                val uid = p1 as String
                val activity = p2 as AuthGateActivity
                @Suppress("UNCHECKED_CAST")
                val onDone = p3 as () -> Unit
                // The entitlement call is best effort. Any exception is only logged, and onDone
                // still runs afterwards.
                try {
                    val url = URL("https://functions.example/api/entitlement/ensure")
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json")
                        doOutput = true
                        // Both timeouts are 7000 ms, bounding how long a stalled connect or read
                        // blocks this thread.
                        connectTimeout = 7000
                        readTimeout = 7000
                    }
                    val json = JSONObject().put("uid", uid).toString()
                    conn.outputStream.use { os ->
                        os.write(json.toByteArray(Charsets.UTF_8))
                        os.flush()
                    }
                    // Reading responseCode waits for the server's answer. The body is never read.
                    Log.i("AuthGate", "entitlement/ensure → HTTP ${conn.responseCode} uid=$uid")
                    // inputStream throws on error status codes. runCatching keeps that from
                    // skipping disconnect.
                    runCatching { conn.inputStream.close() }
                    conn.disconnect()
                } catch (e: Exception) {
                    Log.w("AuthGate", "entitlement/ensure failed uid=$uid (continuing)", e)
                }
                try {
                    activity.runOnUiThread(DoneRunnable(activity, onDone))
                } catch (e: Throwable) {
                    onDone()
                }
            }
            else -> {
                // A null context throws at ctx!! inside the try, so it is only logged and pr is
                // still finished.
                val ctx = p1 as Context?
                val action = p2 as String
                val pr = p3 as BroadcastReceiver.PendingResult
                try {
                    f_2.r(ctx!!)
                    f_2.h0(ctx)
                    Log.i("BadgeReapplyReceiver", "🔁 Badge reapplied after $action → blocked=${com.bumptech.glide.d_2.o(ctx)}, total=${com.bumptech.glide.d_2.v(ctx)}")
                    try {
                        // Waits 2000 ms before the second pass. An interrupt skips that pass
                        // without logging an error.
                        Thread.sleep(2000)
                        f_2.h0(ctx) // Zweiter Reapply-Pass
                    } catch (e: InterruptedException) {}
                } catch (e: Throwable) {
                    Log.e("BadgeReapplyReceiver", "❌ Badge-Reapply fehlgeschlagen", e)
                } finally {
                    // Runs on every path, so the PendingResult is released even when the reapply
                    // throws.
                    pr.finish()
                }
            }
        }
    }
}
