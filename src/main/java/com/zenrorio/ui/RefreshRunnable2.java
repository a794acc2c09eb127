package com.zenrorio.ui;

import app.field.LifecycleScopes;

public final class RefreshRunnable2 implements Runnable {
    public final ContactListActivity activity;

    public RefreshRunnable2(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Taken before the job is launched, so the job receives the moment this tick began.
        final long start = System.currentTimeMillis();
        kotlin.collections.builders.c_2.D(LifecycleScopes.lifecycleScope(this.activity), null, null,
                new ContactListActivity$refreshRunnable$1$run$1(this.activity, start, null), 3);
        // Reschedules itself every 15 seconds
        this.activity.mainHandler.postDelayed(this, 15000L);
    }
}
