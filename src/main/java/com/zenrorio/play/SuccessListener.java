package com.zenrorio.play;

import com.google.android.gms.tasks.OnSuccessListener;

import callback.ValueAction;

/**
 * kind chooses the handler. 0 and 1 go to the proceed helpers, and any other value calls the
 * callback directly.
 */
public final class SuccessListener implements OnSuccessListener {
  public final int kind;
  public final ValueAction callback;

  public SuccessListener(int kind, ValueAction callback) {
    this.kind = kind;
    this.callback = callback;
  }

  @Override
  public final void onSuccess(Object result) {
    switch (kind) {
      case 0: {
        AuthGateActivity$proceed$1.callSuccess(callback, result);
        break;
      }
      case 1: {
        AuthGateActivity$proceed$1.callFallbackSuccess(callback, result);
        break;
      }
      default: {
        this.callback.invoke(result);
      }
    }
  }
}
