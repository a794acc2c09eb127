/*
 * Reacts to lifecycle events of the stored activity in one of four ways chosen by kind: teardown
 * on destroy, cancelling pending input on stop, view-model setup, and attaching the platform back
 * dispatcher on create. Only kind 2 acts whatever the event, and it then passes itself to the
 * lifecycle's b; the other kinds ignore every event but their own.
 */
package androidx.activity;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle$Event;
import androidx.lifecycle.d0_2;

/**
 * Lifecycle observer for a ComponentActivity; {@link #a} selects which event handling applies.
 */
public final class k_2 implements androidx.lifecycle.a0_2 {
    public final int a;

    public final ComponentActivity b;

    public k_2(ComponentActivity componentActivity, int kind) {
        this.a = kind;
        this.b = componentActivity;
    }

    @Override // androidx.lifecycle.a0_2
    public final void a(d0_2 owner, Lifecycle$Event event) {
        switch (this.a) {
            case 0:
                if (event == Lifecycle$Event.ON_DESTROY) {
                    // The view model store is cleared only when the activity is not being
                    // recreated for a configuration change, so view models outlive a rotation.
                    this.b.mContextAwareHelper.b = null;
                    if (!this.b.isChangingConfigurations()) {
                        this.b.getViewModelStore().a();
                    }
                    // The p_2 executor is removed both as a posted runnable and as a draw
                    // listener, so nothing it queued runs on the destroyed window.
                    p_2 reportExecutor = (p_2) this.b.mReportFullyDrawnExecutor;
                    Activity activity = reportExecutor.d;
                    activity.getWindow().getDecorView().removeCallbacks(reportExecutor);
                    activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(reportExecutor);
                    return;
                }
                return;
            case 1:
                if (event == Lifecycle$Event.ON_STOP) {
                    Window window = this.b.getWindow();
                    // peekDecorView returns an existing decor view without creating one; a missing
                    // window or decor view leaves nothing to cancel.
                    View peekDecorView = window != null ? window.peekDecorView() : null;
                    if (peekDecorView != null) {
                        peekDecorView.cancelPendingInputEvents();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                ComponentActivity componentActivity = this.b;
                componentActivity.ensureViewModelStore();
                componentActivity.getLifecycle().b(this);
                return;
            default:
                if (event == Lifecycle$Event.ON_CREATE) {
                    // OnBackInvokedDispatcher exists only from API 33; on older versions ON_CREATE
                    // does nothing here, and on newer ones the back dispatcher gets the activity's
                    // invoker and then c is called with its g.
                    if (Build.VERSION.SDK_INT >= 33) {
                        OnBackPressedDispatcher onBackPressedDispatcher = this.b.mOnBackPressedDispatcher;
                        OnBackInvokedDispatcher invoker = m_2.a((ComponentActivity) owner);
                        onBackPressedDispatcher.getClass();
                        kotlin.collections.builders.c_2.l(invoker, "invoker");
                        onBackPressedDispatcher.e = invoker;
                        onBackPressedDispatcher.c(onBackPressedDispatcher.g);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
