/*
 * Context-available listener that runs one of two static setup steps on the stored activity when
 * called, ignoring the context it receives.
 */
package androidx.activity;

import android.content.Context;

import androidx.fragment.app.h0_2;

public final class g_2 implements androidx.activity.contextaware.d_2 {
    /** Selects the action run by {@link #a(Context)}. */
    public final int a;

    public final ComponentActivity b;

    public g_2(h0_2 activity, int kind) {
        this.a = kind;
        this.b = activity;
    }

    @Override // androidx.activity.contextaware.d_2
    public final void a(Context context) {
        switch (this.a) {
            case 0:
                ComponentActivity.e(this.b);
                return;
            // Every kind except 0 comes here; the cast to h0_2 holds because the constructor only
            // accepts an h0_2.
            default:
                h0_2.f((h0_2) this.b);
                return;
        }
    }
}
