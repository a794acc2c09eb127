/*
 * Bundles many unrelated deferred actions into one Runnable, so a target object and a case number
 * can be posted to a view, executor or future listener, and run() casts the target to the type
 * that case expects before acting on it. The case and target are fixed at construction and never
 * checked against each other there, so a mismatch shows up only as a ClassCastException when run()
 * executes. Several cases change state their target shares with other threads, such as the
 * fully-drawn reporter's flags, the room tracker's table state or a worker's future, and they take
 * the target's own locks first. The constraint-tracking case is the longest path: it builds a
 * delegate worker, checks its constraints, then starts it and routes the outcome into the worker's
 * future.
 */
package androidx.activity;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.g0_2;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.core.TransactionRunner;
import com.google.firebase.installations.FirebaseInstallations;

import dispatch.SwitchExecutor;
import dispatch.SwitchRunnable;

import drag.DragHelper;

import endicon.DropdownDelegate;
import endicon.IconDelegate;

import io.grpc.b2_2;
import io.grpc.internal.n5;
import io.grpc.internal.p5;
import io.grpc.internal.q5;
import io.grpc.internal.v0_2;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import kotlinx.coroutines.e1_2;
import kotlinx.coroutines.g1_2;
import kotlinx.coroutines.y0_2;

import sheet.StateSettler;

import taskexecutor.TaskExecutor;

import trackers.Trackers;

import worklog.ConstraintTrackingLog;

/**
 * Runnable that performs one of several deferred actions on {@link #b}, selected by {@link #a_2}.
 */
public final class d_2 implements Runnable {
    /** Selects the action performed by {@link #run()}. */
    public final int a_2;

    /** Object the selected action works on. */
    public final Object b;

    /**
     * Stores the target and case as given; any int is accepted, and numbers without a case of
     * their own fall to the default branch in run().
     */
    public d_2(Object obj, int opcode) {
        this.a_2 = opcode;
        this.b = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each branch casts b to its own type, so a target of another type throws
        // ClassCastException here rather than at construction.
        switch (this.a_2) {
            case 0:
                ((ComponentActivity) this.b).invalidateMenu();
                return;
            case 1:
                // Runs the task left by p_2.execute and then clears it, so a later run of this
                // case finds nothing and does no work.
                p_2 reportExecutor = (p_2) this.b;
                Runnable runnable = reportExecutor.b;
                if (runnable != null) {
                    runnable.run();
                    reportExecutor.b = null;
                    return;
                }
                return;
            case 2:
                s_2.d((s_2) this.b);
                return;
            case 3:
                FullyDrawnReporter reporter = (FullyDrawnReporter) this.b;
                kotlin.collections.builders.c_2.l(reporter, "this$0");
                // The reporter's lock c is the same one p_2.onDraw takes to read f, so clearing e
                // and the check on counter d and flag f happen as one step; the callback b and a()
                // run only when d is zero and f is still false.
                synchronized (reporter.c) {
                    reporter.e = false;
                    if (reporter.d == 0 && !reporter.f) {
                        reporter.b.invoke();
                        reporter.a();
                    }
                }
                return;
            case 5:
                View view = (View) this.b;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                return;
            case 6:
                androidx.room.p_2 tracker = (androidx.room.p_2) this.b;
                // Takes the tracker's lock l before the table state's own monitor, resets g, marks
                // every entry of the table state's array b false and sets its d.
                Object lock = tracker.l;
                synchronized (lock) {
                    tracker.g = false;
                    androidx.room.m_2 tableState = tracker.i;
                    synchronized (tableState) {
                        Arrays.fill(tableState.b, false);
                        tableState.d = true;
                    }
                }
                return;
            case 7:
                CoroutineWorker coroutineWorker = (CoroutineWorker) this.b;
                kotlin.collections.builders.c_2.l(coroutineWorker, "this$0");
                // Only a future whose stored value is a futures.a instance leads to c(null) on e;
                // any other value leaves e untouched.
                if (coroutineWorker.f.a_2 instanceof androidx.work.impl.utils.futures.a) {
                    coroutineWorker.e.c(null);
                    return;
                }
                return;
            case 8:
                ConstraintTrackingWorker trackingWorker = (ConstraintTrackingWorker) this.b;
                kotlin.collections.builders.c_2.l(trackingWorker, "this$0");
                // Returns at once when the future already holds a futures.a value, so no delegate
                // is built for it.
                if (trackingWorker.p.a_2 instanceof androidx.work.impl.utils.futures.a) {
                    return;
                }
                // The delegate's class name comes from the worker's input data under this key.
                String className = trackingWorker.b.b.b("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME");
                androidx.work.p_2 workLogger = androidx.work.p_2.d();
                kotlin.collections.builders.c_2.k(workLogger, "get()");
                // A null or empty name completes the future with a k_2 result without asking the
                // factory for anything.
                if (className == null || className.length() == 0) {
                    workLogger.b(ConstraintTrackingLog.TAG, "No worker to delegate to.");
                    androidx.work.impl.utils.futures.i_2 future = trackingWorker.p;
                    kotlin.collections.builders.c_2.k(future, "future");
                    future.i(new androidx.work.k_2());
                    return;
                }
                androidx.work.b0_2 workerFactory = trackingWorker.b.f;
                Context context = trackingWorker.a_2;
                WorkerParameters workerParameters = trackingWorker.e;
                workerFactory.getClass();
                androidx.work.o_2 delegate = androidx.work.b0_2.a(context, className, workerParameters);
                // The delegate is stored in q before the null check, so q stays null when the
                // factory cannot build one.
                trackingWorker.q = delegate;
                if (delegate == null) {
                    workLogger.a(ConstraintTrackingLog.TAG, "No worker to delegate to.");
                    androidx.work.impl.utils.futures.i_2 future2 = trackingWorker.p;
                    kotlin.collections.builders.c_2.k(future2, "future");
                    future2.i(new androidx.work.k_2());
                    return;
                }
                g0_2 workManager = g0_2.m0(trackingWorker.a_2);
                androidx.work.impl.model.t_2 workSpecDao = workManager.d.u();
                String workSpecId = trackingWorker.b.a.toString();
                kotlin.collections.builders.c_2.k(workSpecId, "id.toString()");
                // The work spec is looked up by this worker's id; a missing spec also completes
                // the future with k_2.
                androidx.work.impl.model.p_2 workSpec = workSpecDao.i(workSpecId);
                if (workSpec == null) {
                    androidx.work.impl.utils.futures.i_2 future3 = trackingWorker.p;
                    kotlin.collections.builders.c_2.k(future3, "future");
                    String missingSpecTag = ConstraintTrackingLog.TAG;
                    future3.i(new androidx.work.k_2());
                    return;
                }
                Trackers trackers = workManager.k;
                kotlin.collections.builders.c_2.k(trackers, "workManagerImpl.trackers");
                androidx.work.impl.constraints.g_2 constraintsTracker = new androidx.work.impl.constraints.g_2(trackers);
                y0_2 dispatcher = ((TaskExecutor) workManager.e).taskCoroutineDispatcher;
                kotlin.collections.builders.c_2.k(dispatcher, "workManagerImpl.workTask\u2026r.taskCoroutineDispatcher");
                // Starts constraint tracking for the spec on the task dispatcher with this worker
                // as receiver; the listener added next calls c(null) on that job through case 9
                // whenever the future completes, whatever its result.
                g1_2 constraintsJob = androidx.work.impl.constraints.i_2.a(constraintsTracker, workSpec, dispatcher, trackingWorker);
                trackingWorker.p.addListener(new d_2(constraintsJob, 9), new SwitchExecutor(1));
                // Constraints are checked once here; when unmet, the future gets an l_2 result
                // rather than k_2, which the log message calls a retry request.
                if (!constraintsTracker.a(workSpec)) {
                    workLogger.a(ConstraintTrackingLog.TAG, "Constraints not met for delegate " + className + ". Requesting retry.");
                    androidx.work.impl.utils.futures.i_2 future4 = trackingWorker.p;
                    kotlin.collections.builders.c_2.k(future4, "future");
                    future4.i(new androidx.work.l_2());
                    return;
                }
                workLogger.a(ConstraintTrackingLog.TAG, "Constraints met for delegate ".concat(className));
                try {
                    androidx.work.o_2 startedDelegate = trackingWorker.q;
                    kotlin.collections.builders.c_2.i(startedDelegate);
                    // Only starting the delegate and attaching the listener sit inside the try;
                    // the listener, a SwitchRunnable of kind 12, runs on executor d once the start
                    // future completes.
                    androidx.work.impl.utils.futures.h_2 startFuture = startedDelegate.d();
                    kotlin.collections.builders.c_2.k(startFuture, "delegate!!.startWork()");
                    startFuture.addListener(new SwitchRunnable(12, trackingWorker, startFuture), trackingWorker.b.d);
                    return;
                } catch (Throwable th) {
                    String tag = ConstraintTrackingLog.TAG;
                    String message = h_2.j("Delegated worker ", className, " threw exception in startWork.");
                    // Level 3 is android.util.Log.DEBUG
                    if (workLogger.a <= 3) {
                        Log.d(tag, message, th);
                    }
                    // After a failed start, flag g read under lock f picks the result: false gives
                    // k_2, true gives l_2 with a retry message.
                    synchronized (trackingWorker.f) {
                        if (!trackingWorker.g) {
                            androidx.work.impl.utils.futures.i_2 future5 = trackingWorker.p;
                            kotlin.collections.builders.c_2.k(future5, "future");
                            future5.i(new androidx.work.k_2());
                            return;
                        } else {
                            workLogger.a(tag, "Constraints were unmet, Retrying.");
                            androidx.work.impl.utils.futures.i_2 future6 = trackingWorker.p;
                            kotlin.collections.builders.c_2.k(future6, "future");
                            future6.i(new androidx.work.l_2());
                            return;
                        }
                    }
                }
            case 9:
                // Posted as the future listener in case 8, it calls c(null) on the constraints
                // job.
                e1_2 job = (e1_2) this.b;
                kotlin.collections.builders.c_2.l(job, "$job");
                job.c(null);
                return;
            case 10:
                ((CarouselLayoutManager) this.b).j0();
                return;
            case 12:
                StateSettler settler = (StateSettler) this.b;
                // Clearing posted first lets the settler be posted again from within the calls
                // below.
                settler.posted = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) settler.behavior;
                DragHelper dragHelper = sideSheetBehavior.i;
                // With no drag helper, or one that has stopped settling, state r(targetState) is
                // applied only when h equals 2; while settling goes on, the settler schedules
                // itself again toward the same target.
                if (dragHelper == null || !dragHelper.continueSettling()) {
                    if (sideSheetBehavior.h == 2) {
                        sideSheetBehavior.r(settler.targetState);
                        return;
                    }
                    return;
                }
                settler.continueSettlingToState(settler.targetState);
                return;
            case 13:
                ((IconDelegate) this.b).updateIcon(true);
                return;
            case 14:
                DropdownDelegate dropdownDelegate = (DropdownDelegate) this.b;
                // The popup state is read once and used for both the icon and popupShowing, so the
                // two cannot disagree.
                boolean isPopupShowing = dropdownDelegate.autoCompleteView.isPopupShowing();
                dropdownDelegate.updateIcon(isPopupShowing);
                dropdownDelegate.popupShowing = isPopupShowing;
                return;
            case 15:
                ((TextInputLayout) this.b).d.requestLayout();
                return;
            case 16:
                Closeable closeable = (Closeable) this.b;
                Logger closeLogger = com.google.common.util.concurrent.u_2.a;
                try {
                    // IOException and RuntimeException from close() are logged at WARNING and not
                    // rethrown; Errors still propagate.
                    closeable.close();
                } catch (IOException | RuntimeException e) {
                    closeLogger.log(Level.WARNING, "thrown by close()", e);
                }
                return;
            case 17:
                TransactionRunner.c((TransactionRunner) this.b);
                return;
            case 18:
                FirebaseInstallations.b((FirebaseInstallations) this.b);
                return;
            case 19:
                io.grpc.internal.u_2 grpcTask = (io.grpc.internal.u_2) this.b;
                androidx.work.impl.model.e_2 handle = grpcTask.e;
                // Calls a() on handle e only when it exists and both c and b of its owner are
                // false; d is cleared in every case.
                if (handle != null) {
                    b2_2 handleOwner = (b2_2) handle.b;
                    if (!handleOwner.c && !handleOwner.b) {
                        handle.a();
                    }
                }
                grpcTask.d = null;
                return;
            default:
                // Every number without its own case, including 4 and 11, lands here: the target's
                // state e is wrapped in a v0_2 of kind 11 and passed to a() of the state's
                // listener, which must be an io.grpc.internal.u_2 or the cast fails.
                q5 state = ((p5) this.b).e;
                n5 listener = state.b;
                v0_2 task = new v0_2(state, 11);
                io.grpc.internal.u_2 listenerTask = (io.grpc.internal.u_2) listener;
                listenerTask.a(task);
                return;
        }
    }
}
