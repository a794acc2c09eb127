/*
 * Callback that reports the stored activity as fully drawn each time it is invoked and always
 * returns null.
 */
package androidx.activity;

import androidx.fragment.app.h0_2;

import callback.Invokable;

public final class e_2 implements Invokable {
    public final ComponentActivity a;

    public e_2(h0_2 activity) {
        this.a = activity;
    }

    @Override
    public final Object invoke() {
        this.a.reportFullyDrawn();
        return null;
    }
}
