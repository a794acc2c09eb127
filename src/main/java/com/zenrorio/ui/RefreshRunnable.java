/*
 * Runs one of two deferred actions on a held activity, chosen by kind. Kind 0 tells a
 * ContactListActivity's adapter that all its data changed. Any other kind opens MainActivity's app
 * settings.
 */
package com.zenrorio.ui;

import com.zenrorio.base.BaseActivity;

public final class RefreshRunnable implements Runnable {
    public final int kind;

    public final BaseActivity target;

    public RefreshRunnable(BaseActivity baseActivity, int kind) {
        this.kind = kind;
        this.target = baseActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BaseActivity baseActivity = this.target;
        switch (this.kind) {
            case 0:
                ContactListActivity contactListActivity = (ContactListActivity) baseActivity;
                // notifyDataSetChanged makes the list rebind every visible row, not only rows that
                // changed.
                contactListActivity.getAdapter().notifyDataSetChanged();
                return;
            default:
                MainActivity mainActivity = (MainActivity) baseActivity;
                mainActivity.openAppSettings();
                return;
        }
    }
}
