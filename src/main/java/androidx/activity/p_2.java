package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.h0_2;

/**
 * Runs a pending task on the next draw of the activity's decor view and stops listening
 * once the full draw has been reported or the deadline has passed.
 */
public final class p_2 implements o_2, ViewTreeObserver.OnDrawListener, Runnable {
    public final ComponentActivity d;
    /** Whether this is registered as draw listener. */
    public boolean c;
    /** Uptime after which the draw listener is removed even without a pending task. */
    public final long a;
    /** Task run on the next draw. */
    public Runnable b;

    public p_2(h0_2 componentActivity) {
        this.d = componentActivity;
        // The deadline is 10000 ms, that is 10 s of uptime after construction.
        this.a = SystemClock.uptimeMillis() + 10000;
        this.c = false;
    }

    @Override // androidx.activity.o_2
    public void E(View view) {
        // Keeps the listener from being added twice.
        if (this.c) {
            return;
        }
        this.c = true;
        view.getViewTreeObserver().addOnDrawListener(this);
    }

    @Override // java.util.concurrent.Executor
    public void execute(Runnable runnable) {
        // Only the latest task is kept. An unrun earlier task is replaced.
        this.b = runnable;
        View decorView = this.d.getWindow().getDecorView();
        if (this.c) {
            // invalidate() is allowed only on the main thread. postInvalidate() is used from any
            // other thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        // While not listening, opcode 1 runs the task on the next animation frame without waiting
        // for a draw.
        decorView.postOnAnimation(new d_2(this, 1));
    }

    @Override // android.view.ViewTreeObserver.OnDrawListener
    public void onDraw() {
        Runnable runnable = this.b;
        if (runnable != null) {
            runnable.run();
            this.b = null;
            FullyDrawnReporter fullyDrawnReporter = this.d.mFullyDrawnReporter;
            boolean reported;
            // f is read under the reporter's lock c.
            synchronized (fullyDrawnReporter.c) {
                reported = fullyDrawnReporter.f;
            }
            if (reported) {
                this.c = false;
                // Removal is posted because removing an OnDrawListener from inside onDraw throws
                // IllegalStateException.
                this.d.getWindow().getDecorView().post(this);
                return;
            }
            return;
        }
        // With no task pending, listening stops only once the deadline has passed.
        if (SystemClock.uptimeMillis() > this.a) {
            this.c = false;
            this.d.getWindow().getDecorView().post(this);
        }
    }

    @Override // java.lang.Runnable
    public void run() {
        this.d.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
