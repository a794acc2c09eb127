package com.bumptech.glide;

import android.content.Context;

/** Badge-Zähler unter zweitem Namen; leitet an d_2 weiter. */
public final class BadgeCounter {

    public static void increment(Context ctx, String key, int n, boolean reset) {
        d_2.J(ctx, key, n, reset);
    }

    public static int total(Context ctx) {
        return d_2.v(ctx);
    }
}
