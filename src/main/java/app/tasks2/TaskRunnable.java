/*
 * Bundles many small deferred actions behind one Runnable: the constructor records a target and a
 * kind, and run() casts the target to the type that kind expects and performs the matching step.
 * Most branches are one-shot calls, but the auto-scroll branch reposts itself each animation frame
 * and the default branch loops, waiting and rescanning a connection pool until nothing is left to
 * watch. The table-invalidation branch relies on queryInvalidatedIds() to read modified table ids
 * inside the transaction it opens.
 */
package app.tasks2;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.a1_2;
import androidx.work.Worker;

import collection.SafeMapIterator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import connection.PooledConnection;

import drag.DragTracker;

import drawable.ContainerDrawable;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;

import kotlin.collections.EmptySet;
import kotlin.collections.builders.SetBuilder;

import menu.PanelMenu;

import scroll.ListAutoScroller;
import scroll.ScrollRamp;

import sheet.SettleTracker;

import sqlite.Database;
import sqlite.SimpleQuery;
import sqlite.Statement;

import util.IoUtil;

import widget.DropDownList;

public final class TaskRunnable implements Runnable {
  /**
   * Selects the branch in run(); kind 15 and any value outside 0 through 14 reach the default
   * connection-cleanup loop.
   */
  public final int kind;
  public final Object target;

  public TaskRunnable(Object object, int kind) {
    this.kind = kind;
    this.target = object;
  }

  /**
   * Swaps owner.f for the sentinel k_3 under lock a, then hands the previous value to i() after
   * releasing the lock, so i() never runs while a is held.
   */
  private void resetLiveValue() {
    Object liveValue;
    androidx.lifecycle.l0_2 owner = (androidx.lifecycle.l0_2) this.target;
    synchronized (owner.a) {
      liveValue = owner.f;
      owner.f = androidx.lifecycle.l0_2.k_3;
    }
    owner.i(liveValue);
  }

  @Override
  public final void run() {
    switch (this.kind) {
        case 6:
            resetLiveValue();
            return;
        case 10:
            {
                com.bumptech.glide.load.engine.c_2 resources = (com.bumptech.glide.load.engine.c_2) this.target;
                // Each item taken from d goes to b(). An interrupt, as when the tracker shuts down,
                // restores the thread's interrupt flag and ends the loop.
                while (true) {
                    try {
                        while (true) {
                            resources.b((com.bumptech.glide.load.engine.b_2) resources.d.remove());
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        case 8:
            {
                Worker worker = (Worker) this.target;
                try {
                    // The result of f() goes to e.i(), and any Throwable it raises goes to e.j()
                    // instead, so this branch never throws.
                    androidx.work.n_2 result = worker.f();
                    worker.e.i(result);
                } catch (Throwable t) {
                    worker.e.j(t);
                }
            }
            return;
        case 5:
            ((DragTracker) this.target).setDragState(0);
            return;
        case 12:
            {
                View view = ((TextInputLayout) this.target).c.g;
                view.performClick();
                // After the programmatic click, drawables jump straight to their current state so
                // no state transition is left animating.
                view.jumpDrawablesToCurrentState();
                return;
            }
        case 4:
            {
                ListAutoScroller scroller = (ListAutoScroller) this.target;
                if (scroller.animating) {
                    // A pending reset restarts the ramp at the current time with stopTime -1,
                    // meaning not stopping yet, and stopValue 0.5.
                    if (scroller.needsReset) {
                        scroller.needsReset = false;
                        ScrollRamp resetRamp = scroller.ramp;
                        long startTime = AnimationUtils.currentAnimationTimeMillis();
                        resetRamp.startTime = startTime;
                        resetRamp.stopTime = -1L;
                        resetRamp.deltaTime = startTime;
                        resetRamp.stopValue = 0.5F;
                    }
                    ScrollRamp ramp = scroller.ramp;
                    // Scrolling ends once the ramp was stopped and rampDownDuration has also
                    // elapsed, or when shouldAnimate() refuses; animating is cleared and nothing
                    // is reposted.
                    if (ramp.stopTime > 0L
                            && AnimationUtils.currentAnimationTimeMillis() > ramp.stopTime + ramp.rampDownDuration
                            || !scroller.shouldAnimate()) {
                        scroller.animating = false;
                    } else {
                        // A single ACTION_CANCEL event (action 3) goes to the target view on the
                        // first frame, so it abandons the touch gesture it was handling.
                        if (scroller.needsCancel) {
                            scroller.needsCancel = false;
                            long eventTime = SystemClock.uptimeMillis();
                            MotionEvent cancelEvent = MotionEvent.obtain(eventTime, eventTime, 3, 0.0F, 0.0F, 0);
                            scroller.targetView.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                        if (ramp.deltaTime == 0L) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        long now = AnimationUtils.currentAnimationTimeMillis();
                        float value = ramp.valueAt(now);
                        long elapsed = now - ramp.deltaTime;
                        ramp.deltaTime = now;
                        // The factor 4v - 4v² peaks at 1 when v is 0.5 and is 0 at v 0 or 1; with
                        // v 0.5, 16 ms elapsed and velocityY 2, delta is (int)(16 × 1 × 2) = 32.
                        int delta = (int) (elapsed * (value * 4.0F + -4.0F * value * value) * ramp.velocityY);
                        scroller.listView.scrollListBy(delta);
                        View targetView = scroller.targetView;
                        WeakHashMap viewState = a1_2.a;
                        // Reposting keeps the scroll running once per animation frame until the
                        // stop test clears animating.
                        targetView.postOnAnimation(this);
                    }
                }
                return;
            }
        case 2:
            ((DropDownList) this.target).hoverResolver = null;
            ((DropDownList) this.target).drawableStateChanged();
            return;
        case 1:
            {
                ContainerDrawable containerDrawable = (ContainerDrawable) this.target;
                containerDrawable.animate(true);
                containerDrawable.invalidateSelf();
                return;
            }
        case 3:
            ((Toolbar) this.target).v();
            return;
        case 9:
            {
                com.bumptech.glide.l_2 manager = (com.bumptech.glide.l_2) this.target;
                manager.c.f(manager);
                return;
            }
        case 11:
            {
                SettleTracker tracker = (SettleTracker) this.target;
                // Cleared on entry, so the tracker records that this run is no longer pending
                // before settling continues.
                tracker.posted = false;
                DragTracker dragTracker = ((BottomSheetBehavior) tracker.behavior).M;
                // While the drag tracker reports continueSettling(), settleTo(targetState) is
                // called again; once it stops, C() applies targetState only when the behavior's L
                // equals 2.
                if (dragTracker != null && dragTracker.continueSettling()) {
                    tracker.settleTo(tracker.targetState);
                } else {
                    BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) tracker.behavior;
                    if (bottomSheetBehavior.L == 2) {
                        bottomSheetBehavior.C(tracker.targetState);
                    }
                }
                return;
            }
        case 7:
            {
                androidx.room.p_2 db = (androidx.room.p_2) this.target;
                // The read lock covers every early return and the transaction and is released in
                // finally, before observers are notified.
                Lock lock = db.a.i.readLock();
                kotlin.collections.builders.c_2.k(lock, "readWriteLock.readLock()");
                lock.lock();
                Set ids = EmptySet.INSTANCE;
                try {
                    if (!db.b()) {
                        return;
                    }
                    // compareAndSet flips f from true to false atomically, so only one run
                    // proceeds each time the flag was set; f already false ends the run.
                    if (!db.f.compareAndSet(true, false)) {
                        return;
                    }
                    if (db.a.g().writableDatabase().inTransaction()) {
                        return;
                    }
                    Database _db = db.a.g().writableDatabase();
                    // Reading the invalidated ids in queryInvalidatedIds() happens in this one
                    // transaction, which is marked successful only if the query returns without
                    // throwing.
                    _db.beginTransaction();
                    try {
                        ids = queryInvalidatedIds();
                        _db.markTransactionSuccessful();
                    } finally {
                        _db.endTransaction();
                    }
                } catch (IllegalStateException | SQLiteException e) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e);
                    ids = EmptySet.INSTANCE;
                } finally {
                    lock.unlock();
                    db.getClass();
                }
                // Each observer wrapper in j receives the same id set, iterated while holding j's
                // monitor.
                if (!ids.isEmpty()) {
                    synchronized (db.j) {
                        Iterator it = db.j.iterator();
                        while (true) {
                            SafeMapIterator eVar = (SafeMapIterator) it;
                            if (!eVar.hasNext()) {
                                break;
                            }
                            ((androidx.room.o_2) ((Map.Entry) eVar.next()).getValue()).a(ids);
                        }
                    }
                }
                return;
            }
        case 0:
            {
                ToolbarActionBarHost host = (ToolbarActionBarHost) this.target;
                Window.Callback callback = host.windowCallback;
                Menu menu = host.getPanelMenu();
                // Item updates are suspended only when the menu is a PanelMenu, and resumed in
                // finally so a throwing callback can't leave them suspended.
                PanelMenu menuBuilder = menu instanceof PanelMenu ? (PanelMenu) menu : null;
                if (menuBuilder != null) {
                    menuBuilder.suspendItemUpdates();
                }
                try {
                    menu.clear();
                    // onPreparePanel is asked only after onCreatePanelMenu returns true; if either
                    // returns false the menu is cleared again, leaving it empty rather than half
                    // built.
                    if (!callback.onCreatePanelMenu(0, menu)
                            || !callback.onPreparePanel(0, null, menu)) {
                        menu.clear();
                    }
                } finally {
                    if (menuBuilder != null) {
                        menuBuilder.resumeItemUpdates();
                    }
                }
                return;
            }
        case 14:
            {
                io.grpc.okhttp.q_2 transport = (io.grpc.okhttp.q_2) this.target;
                transport.o.execute(transport.t);
                synchronized (transport.k) {
                    ((io.grpc.okhttp.q_2) this.target).D = Integer.MAX_VALUE;
                    ((io.grpc.okhttp.q_2) this.target).t();
                }
                ((io.grpc.okhttp.q_2) this.target).getClass();
                return;
            }
        case 13:
            {
                io.grpc.okhttp.c_2 asyncSink = (io.grpc.okhttp.c_2) this.target;
                // Each of the three steps has its own try, so an IOException while writing b to q
                // or closing q goes to d's p() and the remaining closes still run; the write
                // happens only when q exists and b.b is positive.
                try {
                    if (asyncSink.q != null && asyncSink.b.b > 0L) {
                        asyncSink.q.i(asyncSink.b, asyncSink.b.b);
                    }
                } catch (IOException e) {
                    ((io.grpc.okhttp.q_2) asyncSink.d).p(e);
                }
                try {
                    if (asyncSink.q != null) {
                        asyncSink.q.close();
                    }
                } catch (IOException e) {
                    ((io.grpc.okhttp.q_2) asyncSink.d).p(e);
                }
                try {
                    if (asyncSink.r != null) {
                        asyncSink.r.close();
                    }
                } catch (IOException e) {
                    ((io.grpc.okhttp.q_2) asyncSink.d).p(e);
                }
                return;
            }
        default:
            {
                okhttp3.i_2 cleaner = (okhttp3.i_2) this.target;
                // Each pass scans the pool under the cleaner's monitor and then evicts one
                // connection, waits, or exits; an eviction sets the wait to 0, so the scan repeats
                // at once.
                while (true) {
                    long waitNanos1;
                    long nanos = System.nanoTime();
                    PooledConnection longestIdleConnection = null;
                    boolean evict = false;
                    synchronized (cleaner) {
                        long longestIdleDurationNs = Long.MIN_VALUE;
                        int liveConnectionCount = 0;
                        int idleConnectionCount = 0;
                        for (final PooledConnection connection : (ArrayDeque<PooledConnection>) cleaner.d) {
                            // a() above zero counts a connection as in use; the rest are idle, and
                            // the one idle longest is remembered.
                            if (cleaner.a(connection, nanos) > 0) {
                                liveConnectionCount += 1;
                                continue;
                            }
                            idleConnectionCount += 1;
                            final long idleDurationNs = nanos - connection.idleAtNanos;
                            if (idleDurationNs > longestIdleDurationNs) {
                                longestIdleDurationNs = idleDurationNs;
                                longestIdleConnection = connection;
                            }
                        }
                        // Nothing is evicted while the longest idle time is below b and the idle
                        // count is within a_2; e.g. b of 5 s with one connection idle 2 s waits 3
                        // s, only busy connections wait a full b, and an empty pool clears f and
                        // returns -1 to end the loop.
                        if (longestIdleDurationNs < cleaner.b
                                && idleConnectionCount <= cleaner.a_2) {
                            if (idleConnectionCount > 0) {
                                waitNanos1 = cleaner.b - longestIdleDurationNs;
                            } else if (liveConnectionCount > 0) {
                                waitNanos1 = cleaner.b;
                            } else {
                                cleaner.f = false;
                                waitNanos1 = -1;
                            }
                        } else {
                            cleaner.d.remove(longestIdleConnection);
                            evict = true;
                            waitNanos1 = 0;
                        }
                    }
                    // The evicted connection's socket is closed outside the lock.
                    if (evict) {
                        IoUtil.closeQuietly(longestIdleConnection.socket);
                    }
                    if (waitNanos1 == -1) {
                        break;
                    } else if (waitNanos1 > 0) {
                        // The wait is split for Object.wait(millis, nanos): 3,000,500,000 ns
                        // becomes 3000 ms plus 500,000 ns; an interrupt just ends the wait early
                        // and the loop rescans.
                        long waitMillis = waitNanos1 / 1000000L;
                        long waitNanos = waitNanos1 - 1000000L * waitMillis;
                        synchronized (cleaner) {
                            try {
                                cleaner.wait(waitMillis, (int) waitNanos);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
                break;
            }
    }
  }

  /**
   * Collects the column-0 integer of every row flagged invalidated = 1, so rows 3, 5, 3 give {3,
   * 5}; the cursor goes to d_2.f() with the throwable on failure or null on success. When any id
   * was found, statement h is executed, and a null h raises IllegalStateException. Case 7 calls
   * this inside its own transaction.
   */
  public final Set queryInvalidatedIds() {
    androidx.room.p_2 db = (androidx.room.p_2) this.target;
    Set<Integer> built;
    SetBuilder<Integer> setBuilder = new SetBuilder();
    Cursor query = db.a.l(new SimpleQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;"), null);
    try {
        while (query.moveToNext()) {
            int tableId = query.getInt(0);
            setBuilder.add(tableId);
        }
    } catch (Throwable throwable) {
        try {
            throw throwable;
        } finally {
            com.bumptech.glide.d_2.f(query, throwable);
        }
    }
    com.bumptech.glide.d_2.f(query, null);
    built = setBuilder.build();
    if (!built.isEmpty()) {
        if (!(db.h != null)) {
            throw new IllegalStateException("Required value was null.".toString());
        } else {
            Statement invalidator = db.h;
            if (!(invalidator != null)) {
                throw new IllegalArgumentException("Required value was null.".toString());
            } else {
                invalidator.executeUpdate();
            }
        }
    }
    return built;
  }
}
