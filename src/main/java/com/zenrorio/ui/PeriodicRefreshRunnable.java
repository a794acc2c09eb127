/*
 * Drives the contact list's periodic refresh on the activity's main-thread handler: onResume posts
 * it, onPause removes it, and each run starts one refresh and queues the next.
 */
package com.zenrorio.ui;

public final class PeriodicRefreshRunnable implements Runnable {
    public final ContactListActivity activity;

    public PeriodicRefreshRunnable(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Taken before the job is launched, so the job receives the moment this tick began.
        final long start = System.currentTimeMillis();
        this.activity.launchRefresh(start);
        // Reschedules itself every 15 seconds
        this.activity.mainHandler.postDelayed(this, 15000L);
    }
}
