/*
 * Invokes the onDone callback when run; both branches call it, so the activity's finishing or
 * destroyed state does not change the outcome.
 */
package com.zenrorio.play;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DoneRunnable implements Runnable {
  public final AuthGateActivity activity;
  public final Function0<Unit> onDone;

  public DoneRunnable(AuthGateActivity activity, Function0<Unit> onDone) {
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
