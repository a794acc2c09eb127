/*
 * Sets the held view back to enabled when run. Every kind value leads to the same setEnabled(true)
 * call.
 */
package com.zenrorio.ui;

import android.view.View;


public final class EnableViewRunnable implements Runnable {
    public final int kind;

    public final View view;

    public EnableViewRunnable(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.view.setEnabled(true);
                return;
            default:
                this.view.setEnabled(true);
                return;
        }
    }
}
