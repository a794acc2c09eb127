/*
 * Long-click listener that does nothing and always returns true, so the long press counts as
 * handled and no other long-press handling runs.
 */
package com.zenrorio.ui;

import android.view.View;

public final class MainLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public MainLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        return true;
    }
}
