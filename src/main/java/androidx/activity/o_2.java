package androidx.activity;

import android.view.View;

import java.util.concurrent.Executor;

/**
 * An executor whose tasks run when a given {@link View} draws.
 */
public interface o_2 extends Executor {
    /** Starts listening for draws of {@code view}. */
    void E(View view);
}
