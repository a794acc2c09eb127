package com.zenrorio.ui;

import android.widget.BaseAdapter;

import com.zenrorio.base.BaseActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 refreshes the ContactListActivity's list, and any other kind opens app settings on a
 * MainActivity. The activity must match the kind for the cast to succeed.
 */
public final class RefreshRunnable implements Runnable {
    public final int kind;

    public final BaseActivity target;

    public RefreshRunnable(BaseActivity baseActivity, int kind) {
        this.kind = kind;
        this.target = baseActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        BaseActivity baseActivity = this.target;
        switch (kind) {
            case 0:
                ContactListActivity contactListActivity = (ContactListActivity) baseActivity;
                BaseAdapter baseAdapter = contactListActivity.adapter;
                // The adapter must be set before this runs, because a null adapter throws rather
                // than skipping the refresh.
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("adapter");
                    throw null;
                }
            default:
                MainActivity mainActivity = (MainActivity) baseActivity;
                mainActivity.openAppSettings();
                return;
        }
    }
}
