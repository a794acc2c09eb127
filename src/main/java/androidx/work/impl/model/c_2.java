/*
 * Several unrelated roles share one class: the tag a_2 chosen by the constructor says which, and
 * fields b and c hold that role's two collaborators. Roles include dependency-table queries on the
 * database held in b, gradient color and stop arrays, an EditText helper for key listeners and
 * input connections, a bitmap pool strategy keyed on width, height and config, an encoder that
 * unwraps a drawable's bitmap before delegating, a task-completion listener and a gRPC subchannel
 * state listener. Methods cast b and c to their role's types, so each must be called only on an
 * instance built for that role.
 */
package androidx.work.impl.model;

import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.room.a0_2;
import androidx.room.d0_2;

import com.bumptech.glide.load.EncodeStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import io.grpc.ConnectivityState;
import io.grpc.f0_2;
import io.grpc.x0_2;
import io.grpc.x_2;
import io.grpc.y0_2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;

import w1.e0_2;

public final class c_2 implements com.bumptech.glide.load.engine.bitmap_recycle.j_2, s1.j_2, OnCompleteListener, y0_2 {
    /**
     * First collaborator; its type depends on the variant, e.g. the database, the color array, the
     * EditText, the key pool or the subchannel.
     */
    public final Object b;
    /**
     * Second collaborator, paired with b; e.g. the stop positions, the EditText helper, the
     * grouped map or the wrapped encoder.
     */
    public final Object c;
    // Variant tag; toString() depends on it
    public int a_2;

    /**
     * Tag 0 variant; i and k read only the database stored in b.
     */
    public c_2(a0_2 database) {
        this.a_2 = 0;
        this.b = database;
        this.c = new b_2(this, database, 0);
    }

    /**
     * Tag 2; positions must have at least as many entries as colors, and a null entry in either
     * list throws on unboxing.
     */
    public c_2(ArrayList colors, ArrayList positions) {
        this.a_2 = 2;
        int size = colors.size();
        int[] colorValues = new int[size];
        this.b = colorValues;
        this.c = new float[size];
        for (int i = 0; i < size; i++) {
            ((int[]) this.b)[i] = (Integer) colors.get(i);
            ((float[]) this.c)[i] = (Float) positions.get(i);
        }
    }

    public c_2(p2.d_2 first, p2.d_2 second) {
        this.a_2 = 10;
        // getClass() on a null argument throws NullPointerException, so these act as null checks.
        first.getClass();
        second.getClass();
        if (0.0f <= 0.0f) {
            this.b = first;
            this.c = second;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public c_2(EditText editText) {
        this.a_2 = 1;
        this.b = editText;
        o0.b_2 helper = new o0.b_2();
        helper.b = 0;
        helper.a = Integer.MAX_VALUE;
        // Null is rejected before the helper is wired into c, so no half-built instance escapes.
        if (editText == null) {
            throw new NullPointerException("editText cannot be null");
        }
        helper.c = new o0.a(editText);
        this.c = helper;
    }

    public c_2(int variant, Object first, Object second) {
        this.a_2 = variant;
        this.b = first;
        this.c = second;
    }

    /**
     * Same as the previous constructor but with the two objects swapped in the argument list; c
     * comes first.
     */
    public c_2(Object second, Object first, int variant) {
        this.a_2 = variant;
        this.c = second;
        this.b = first;
    }

    /**
     * The int is ignored; this delegates and sets tag 13 again.
     */
    public c_2(l_2 builder, int unused) {
        this(builder);
        this.a_2 = 13;
    }

    public c_2(l_2 builder) {
        this.a_2 = 13;
        this.b = (w3.a) builder.b;
        b2.c_2 value = (b2.c_2) builder.c;
        // Null check on the builder's value before it is wrapped.
        value.getClass();
        this.c = new e0_2(value, 0);
    }

    /**
     * Two-stop gradient: start at 0, end at 1.
     */
    public c_2(int startColor, int endColor) {
        this.a_2 = 2;
        this.b = new int[]{startColor, endColor};
        this.c = new float[]{0.0f, 1.0f};
    }

    /**
     * Three-stop gradient with the center color at 0.5.
     */
    public c_2(int startColor, int centerColor, int endColor) {
        this.a_2 = 2;
        this.b = new int[]{startColor, centerColor, endColor};
        this.c = new float[]{0.0f, 0.5f, 1.0f};
    }

    /**
     * Shared by c and f so a requested size/config and an actual bitmap are described in the same
     * format.
     */
    public static String h(int width, int height, Bitmap.Config config) {
        return androidx.activity.h_2.n("[", width, "x", height, "], ").append(config).toString();
    }

    public final byte[] m(int size) {
        Object pool;
        pool = this.c;
        // With no array pool in c a fresh array of the exact size is allocated; otherwise one is
        // taken from the pool.
        return ((com.bumptech.glide.load.engine.bitmap_recycle.h_2) pool) == null ? new byte[size] : (byte[]) ((com.bumptech.glide.load.engine.bitmap_recycle.h_2) pool).c(size, byte[].class);
    }

    public final KeyListener j(KeyListener keyListener) {
        // Number listeners are passed through unchanged; all others are wrapped by the helper's
        // t_2.
        if ((keyListener instanceof NumberKeyListener)) {
            return keyListener;
        }
        return ((com.google.common.reflect.t_2) ((o0.b_2) this.c).c).g(keyListener);
    }

    /**
     * Returns ids of work specs that list prerequisiteId as a prerequisite, in cursor order; a
     * null id binds SQL NULL, which "=" never matches, giving an empty list.
     */
    public final ArrayList i(String prerequisiteId) {
        String workSpecId;
        d0_2 query = d0_2.j(1, "SELECT work_spec_id FROM dependency WHERE prerequisite_id=?");
        if (prerequisiteId == null) {
            query.F(1);
        } else {
            query.t(1, prerequisiteId);
        }
        ((a0_2) this.b).b();
        Cursor cursor = com.bumptech.glide.c_2.C((a0_2) this.b, query);
        try {
            ArrayList workSpecIds = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                // A NULL column is kept as a null entry rather than skipped.
                workSpecId = cursor.isNull(0) ? null : cursor.getString(0);
                workSpecIds.add(workSpecId);
            }
            return workSpecIds;
        }
        finally {
            // Cursor and query are released even if reading throws.
            cursor.close();
            query.release();
        }
    }

    public final boolean k(String workSpecId) {
        // True only when no prerequisite of this work spec has a workspec row in a state other
        // than 2; e.g. prerequisites in states 2 and 0 give COUNT 1, so 0 (false).
        d0_2 query = d0_2.j(1, "SELECT COUNT(*)=0 FROM dependency WHERE work_spec_id=? AND prerequisite_id IN (SELECT id FROM workspec WHERE state!=2)");
        if (workSpecId == null) {
            query.F(1);
        } else {
            query.t(1, workSpecId);
        }
        ((a0_2) this.b).b();
        Cursor cursor = com.bumptech.glide.c_2.C((a0_2) this.b, query);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) != 0;
            }
            // An empty result is treated as false.
            return false;
        }
        finally {
            cursor.close();
            query.release();
        }
    }

    public final void l(AttributeSet attributeSet, int defStyleAttr) {
        boolean enabled;
        TypedArray attributes = ((EditText) this.b).getContext().obtainStyledAttributes(attributeSet, e.a.i, defStyleAttr, 0);
        try {
            // Attribute index 14 defaults to true when absent; the array is recycled before the
            // flag is handed to the helper.
            if (attributes.hasValue(14)) {
                enabled = attributes.getBoolean(14, true);
            } else {
                enabled = true;
            }
        }
        finally {
            attributes.recycle();
        }
        ((com.google.common.reflect.t_2) ((o0.b_2) this.c).c).o(enabled);
    }

    public final InputConnection n(InputConnection inputConnection, EditorInfo editorInfo) {
        o0.b_2 helper = (o0.b_2) this.c;
        // A null connection stays null; any other is wrapped by the helper.
        if (inputConnection == null) {
            helper.getClass();
            inputConnection = null;
        } else {
            inputConnection = ((com.google.common.reflect.t_2) helper.c).k(inputConnection, editorInfo);
        }
        return inputConnection;
    }

    @Override
    public final Bitmap a(int width, int height, Bitmap.Config config) {
        com.bumptech.glide.load.engine.bitmap_recycle.c_2 keyPool = (com.bumptech.glide.load.engine.bitmap_recycle.c_2) this.b;
        // A recycled key is polled from the key pool's queue, falling back to keyPool.d() when the
        // queue is empty, then filled in before lookup.
        com.bumptech.glide.load.engine.bitmap_recycle.k_2 polled = (com.bumptech.glide.load.engine.bitmap_recycle.k_2) ((Queue) keyPool.a).poll();
        com.bumptech.glide.load.engine.bitmap_recycle.b_2 key = (com.bumptech.glide.load.engine.bitmap_recycle.b_2) (polled == null ? keyPool.d() : polled);
        key.b = width;
        key.c = height;
        key.d = config;
        return (Bitmap) ((e_2) this.c).c(key);
    }

    @Override
    public final boolean g(Object data, File file, s1.h_2 options) {
        // The resource must hold a BitmapDrawable; its bitmap is wrapped with the pool in b and
        // encoded by the inner encoder in c.
        com.bumptech.glide.load.engine.e0_2 resource = (com.bumptech.glide.load.engine.e0_2) data;
        return ((s1.j_2) this.c).g(new com.bumptech.glide.load.resource.bitmap.d_2(((BitmapDrawable) resource.get()).getBitmap(), (com.bumptech.glide.load.engine.bitmap_recycle.d_2) this.b), file, options);
    }

    @Override
    public final String c(int width, int height, Bitmap.Config config) {
        return h(width, height, config);
    }

    @Override
    public final EncodeStrategy p(s1.h_2 options) {
        return ((s1.j_2) this.c).p(options);
    }

    @Override
    public final String f(Bitmap bitmap) {
        return h(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    }

    @Override
    public final int d(Bitmap bitmap) {
        return h2.n_2.c(bitmap);
    }

    /**
     * Runs on any outcome, removing the source from the owner's set under the owner's lock f.
     */
    @Override
    public final void onComplete(Task task) {
        f3.b_2 owner = (f3.b_2) this.b;
        TaskCompletionSource source = (TaskCompletionSource) this.c;
        synchronized (owner.f) {
            owner.e.remove(source);
        }
    }

    @Override
    public final void e(x_2 stateInfo) {
        y3.v_2 balancer = (y3.v_2) this.c;
        x0_2 subchannel = (x0_2) this.b;
        HashMap subchannels = balancer.d;
        f0_2 address = subchannel.a();
        // The map is keyed by the address with attributes replaced, so the lookup builds the same
        // form; a different mapped subchannel means this one is stale and the update is ignored.
        f0_2 lookupAddress = new f0_2(address.a, io.grpc.c_2.b);
        if (subchannels.get(lookupAddress) == subchannel) {
            ConnectivityState reportedState = stateInfo.a;
            ConnectivityState transientFailure = ConnectivityState.TRANSIENT_FAILURE;
            if (reportedState == transientFailure || reportedState == ConnectivityState.IDLE) {
                balancer.c.i();
            }
            ConnectivityState idle = ConnectivityState.IDLE;
            ConnectivityState newState = stateInfo.a;
            // An IDLE subchannel is asked via f() to leave IDLE right away.
            if (newState == idle) {
                subchannel.f();
            }
            // E.g. stored TRANSIENT_FAILURE plus new CONNECTING keeps the stored state; new READY
            // is stored and the balancer re-evaluated through h().
            y3.t_2 subchannelData = y3.v_2.g(subchannel);
            // Stay in TRANSIENT_FAILURE while the subchannel is only reconnecting
            if (!((x_2) subchannelData.a).a.equals(transientFailure) || !newState.equals(ConnectivityState.CONNECTING) && !newState.equals(idle)) {
                subchannelData.a = stateInfo;
                balancer.h();
            }
        }
    }

    @Override
    public final Bitmap removeLast() {
        // Removal goes through the grouped map in c, keyed the same way as a and b.
        return (Bitmap) ((e_2) this.c).m();
    }

    @Override
    public final void b(Bitmap bitmap) {
        // Keyed by the bitmap's own width, height and config, so a later a() with the same triple
        // can find it.
        com.bumptech.glide.load.engine.bitmap_recycle.c_2 keyPool = (com.bumptech.glide.load.engine.bitmap_recycle.c_2) this.b;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap.Config config = bitmap.getConfig();
        com.bumptech.glide.load.engine.bitmap_recycle.k_2 polled = (com.bumptech.glide.load.engine.bitmap_recycle.k_2) ((Queue) keyPool.a).poll();
        com.bumptech.glide.load.engine.bitmap_recycle.b_2 key = (com.bumptech.glide.load.engine.bitmap_recycle.b_2) (polled == null ? keyPool.d() : polled);
        key.b = width;
        key.c = height;
        key.d = config;
        ((e_2) this.c).i(key, bitmap);
    }

    @Override
    public final String toString() {
        // Only tags 6 and 13 format themselves; every other variant uses Object's default.
        switch (this.a_2) {
            case 6:
                StringBuilder sb = new StringBuilder("AttributeStrategy:\n  ");
                sb.append((e_2) this.c);
                return sb.toString();
            case 13:
                StringBuilder sb2 = new StringBuilder("Request{url=");
                sb2.append((w3.a) this.b);
                sb2.append("}");
                return sb2.toString();
        }
        return super.toString();
    }
}
