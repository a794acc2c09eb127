package com.zenrorio.play;

import callback.Action;

/**
 * Runs onDone whether or not the activity is finishing or destroyed.
 */
public final class DoneRunnable implements Runnable {
  public final AuthGateActivity activity;
  public final Action onDone;

  public DoneRunnable(AuthGateActivity activity, Action onDone) {
    this.activity = activity;
    this.onDone = onDone;
  }

  @Override
  public final void run() {
    if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
      this.onDone.invoke();
    } else {
      this.onDone.invoke();
    }
  }
}
