/*
 * Saved-state provider whose kind picks the Bundle source at call time: 0 a ComponentActivity, 1
 * an h0_2, anything else S() of a y0_2.
 */
package androidx.activity;

import android.os.Bundle;

import androidx.fragment.app.h0_2;
import androidx.fragment.app.y0_2;

public final class f_2 implements androidx.savedstate.d_2 {
    /** Selects which object's state {@link #a()} saves. */
    public final int a;
    public final Object b;

    public f_2(Object obj, int kind) {
        this.a = kind;
        this.b = obj;
    }

    @Override // androidx.savedstate.d_2
    public final Bundle a() {
        switch (this.a) {
            case 0:
                return ComponentActivity.d((ComponentActivity) this.b);
            case 1:
                return h0_2.g((h0_2) this.b);
            // Every kind except 0 and 1 comes here and needs b to be a y0_2, or the cast throws.
            default:
                return ((y0_2) this.b).S();
        }
    }
}
