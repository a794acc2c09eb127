/*
 * Packs many different deferred actions into one Runnable. The constructor stores a numeric kind
 * plus a target and a payload, and run() switches on the kind, casts both objects to the types
 * that branch expects and performs one call or a short sequence on them. Each kind must be paired
 * with matching target and payload types, because a mismatch only shows up as a ClassCastException
 * when run() executes.
 */
package app.tasks2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.strictmode.Violation;
import androidx.profileinstaller.ProfileInstallerInitializer;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import collection.SafeMapIterator;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.auth.User;
import com.google.firebase.firestore.core.ActivityScope;
import com.google.firebase.firestore.core.FirestoreClient;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import logging.TrackerLog;

import scheduling.TokenStopper;

import strict.PolicySettings;
import strict.StrictModeGate;

import tracking.ConstraintStateTracker;

import workutil.ForegroundInfoTask;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run(); kind 2 and every value outside 0, 1 and 3 through 16 reach the
     * default Firestore branch, and 0 and 7 share the queue branch.
     */
    public final int kind;
    /**
     * Operands for the chosen branch, stored untyped and cast inside run(); which one is receiver
     * and which is argument differs per kind, e.g. kind 10 takes the listener list as target and
     * the tracker as payload.
     */
    public final Object target, payload;

    public ActionRunnable(int kind, Object object, Object payload) {
        this.kind = kind;
        this.target = object;
        this.payload = payload;
    }

    /**
     * Fixes kind at 7, so run() executes the command and then asks this executor for its next
     * task.
     */
    public ActionRunnable(QueueExecutor queueExecutor, Runnable command) {
        kind = 7;
        this.payload = command;
        this.target = queueExecutor;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
        case 7: {
            Runnable command = (Runnable) payload;
            QueueExecutor queueExecutor = (QueueExecutor) target;
            kotlin.collections.builders.c_2.l(command, "$command");
            kotlin.collections.builders.c_2.l(queueExecutor, "this$0");
            // The finally makes runNext() happen even when the command throws, so one failing task
            // doesn't stall those queued behind it; the exception still propagates out of run().
            try {
                command.run();
            } finally {
                queueExecutor.runNext();
            }
            break;
        }

        case 1: {
            ((androidx.work.impl.model.f_2) target).O((Typeface) payload);
            break;
        }

        case 4: {
            androidx.lifecycle.j_2 dispatcher = (androidx.lifecycle.j_2) target;
            Runnable runnable = (Runnable) payload;
            kotlin.collections.builders.c_2.l(dispatcher, "this$0");
            kotlin.collections.builders.c_2.l(runnable, "$runnable");
            boolean result = false;
            // offer() reports rejection by returning false rather than blocking, and that false
            // becomes an IllegalStateException; a() is reached only after a successful enqueue.
            result = dispatcher.d.offer(runnable);
            if (!result) {
                throw new IllegalStateException(
                        "cannot enqueue any more runnables".toString());
            }
            dispatcher.a();
            break;
        }

        case 3: {
            String className = (String) target;
            Violation violation = (Violation) payload;
            PolicySettings policy = StrictModeGate.defaultPolicy;
            kotlin.collections.builders.c_2.l(violation, "$violation");
            // Logs with the offending class name and then rethrows the violation, so this branch
            // always ends in an exception.
            Log.e("FragmentStrictMode",
                "Policy violation with PENALTY_DEATH in " + className, violation);
            throw violation;
        }

        case 5: {
            ProfileInstallerInitializer initializer = (ProfileInstallerInitializer) target;
            Context context = (Context) payload;
            initializer.getClass();
            Handler handler = androidx.profileinstaller.h_2.a(Looper.getMainLooper());
            // The delay is 5000 ms plus nextInt(max(1000, 1)), i.e. 0 to 999 ms; a draw of 250
            // posts the ContextRunnable 5250 ms later on the main-looper handler.
            int delayMax = 1000;
            Random random = new Random();
            int max = Math.max(delayMax, 1);
            int delay = random.nextInt(max);
            delay = 5000 + delay;
            handler.postDelayed(new ContextRunnable(context, 1), delay);
            break;
        }

        case 6: {
            androidx.room.u_2 client = (androidx.room.u_2) target;
            String[] changedTables = (String[]) payload;
            int roomFlag = androidx.room.s_2.b;
            kotlin.collections.builders.c_2.l(client, "this$0");
            kotlin.collections.builders.c_2.l(changedTables, "$tables");
            androidx.room.p_2 tracker = client.b;
            String[] tables = Arrays.copyOf(changedTables, changedTables.length);
            tracker.getClass();
            kotlin.collections.builders.c_2.l(tables, "tables");
            // Iterates j while holding j's monitor, and each wrapper gets the copied table names
            // unless its observer is an instance of r_2.
            synchronized (tracker.j) {
                Iterator i = tracker.j.iterator();
                while (true) {
                    SafeMapIterator ke = (SafeMapIterator) i;
                    if (!ke.hasNext()) {
                        break;
                    }
                    Map.Entry entry = (Map.Entry) ke.next();
                    kotlin.collections.builders.c_2.k(entry, "(observer, wrapper)");
                    androidx.room.n_2 observer = (androidx.room.n_2) entry.getKey();
                    androidx.room.o_2 observerWrapper = (androidx.room.o_2) entry.getValue();
                    observer.getClass();
                    if (!(observer instanceof androidx.room.r_2)) {
                        observerWrapper.b(tables);
                    }
                }
            }
            break;
        }

        case 8: {
            androidx.work.impl.l0_2 lwe = (androidx.work.impl.l0_2) target;
            com.google.common.util.concurrent.k0_2 future = (com.google.common.util.concurrent.k0_2) payload;
            // Cancels with interruption only when x.a_2 is an instance of futures.a; otherwise the
            // branch does nothing.
            if (lwe.x.a_2 instanceof androidx.work.impl.utils.futures.a) {
                future.cancel(true);
            }
            break;
        }

        case 9: {
            TokenStopper taskExecutor = (TokenStopper) target;
            androidx.work.impl.x_2 token = (androidx.work.impl.x_2) payload;
            kotlin.collections.builders.c_2.l(taskExecutor, "this$0");
            kotlin.collections.builders.c_2.l(token, "$token");
            ((androidx.work.impl.e0_2) taskExecutor.launcher).a(token, 3);
            break;
        }

        case 10: {
            Iterable list = (List) target;
            ConstraintStateTracker constraintsTracker = (ConstraintStateTracker) payload;
            kotlin.collections.builders.c_2.l(list, "$listenersList");
            kotlin.collections.builders.c_2.l(constraintsTracker, "this$0");
            // Every listener, in list order, receives the tracker's currentState as read at that
            // call.
            for (androidx.work.impl.constraints.controllers.b_2 listener
                    : (Iterable<androidx.work.impl.constraints.controllers.b_2>) list) {
                listener.a(constraintsTracker.currentState);
            }
            break;
        }

        case 15: {
            FirestoreClient.y((FirestoreClient) target, (TaskCompletionSource) payload);
            break;
        }

        case 11: {
            ForegroundInfoTask newJobWorker = (ForegroundInfoTask) target;
            androidx.work.impl.utils.futures.i_2 converted = (androidx.work.impl.utils.futures.i_2) payload;
            // Exactly one outcome: converted.k() gets worker.b() when future.a_2 is not an
            // instance of futures.a, otherwise converted is cancelled.
            if (!(newJobWorker.future.a_2 instanceof androidx.work.impl.utils.futures.a)) {
                converted.k((newJobWorker.worker.b()));
            } else {
                converted.cancel(true);
            }
            break;
        }

        case 12: {
            ConstraintTrackingWorker caller = (ConstraintTrackingWorker) target;
            com.google.common.util.concurrent.k0_2 innerFuture = (com.google.common.util.concurrent.k0_2) payload;
            kotlin.collections.builders.c_2.l(caller, "this$0");
            kotlin.collections.builders.c_2.l(innerFuture, "$innerFuture");
            // Holding f makes reading g and completing p one step against other code that locks f:
            // g set gives p an i() with a new l_2, otherwise p is handed innerFuture.
            synchronized (caller.f) {
                if (caller.g) {
                    androidx.work.impl.utils.futures.i_2 future = caller.p;
                    kotlin.collections.builders.c_2.k(future, "future");
                    String tag = TrackerLog.tag;
                    future.i(new androidx.work.l_2());
                } else {
                    caller.p.k(innerFuture);
                }
            }
            break;
        }

        // Kinds 13 and 14 both hand their callback to ActivityScope, 13 through a() with a plain
        // Activity and 14 through b().
        case 14: {
            androidx.fragment.app.h0_2 activity = (androidx.fragment.app.h0_2) target;
            Runnable callback = (Runnable) payload;
            ActivityScope.b(activity, callback);
            break;
        }

        case 13: {
            Activity activity = (Activity) target;
            Runnable callback = (Runnable) payload;
            ActivityScope.a(activity, callback);
            break;
        }

        case 16: {
            FirestoreClient.i((FirestoreClient) target, (List) payload);
            break;
        }

        // Reached by kind 2 and any unlisted kind, all of which must carry a FirestoreClient
        // target and a User payload.
        default: {
            FirestoreClient.e((FirestoreClient) target, (User) payload);
            break;
        }
        }
    }
}
