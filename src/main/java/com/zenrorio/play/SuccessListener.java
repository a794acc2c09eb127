/*
 * Task success handler that forwards the result to the stored callback; every branch of the switch
 * does the same, so kind 0, 1 or any other value behaves identically.
 */
package com.zenrorio.play;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

public final class SuccessListener implements OnSuccessListener {
  public final int kind;
  public final Function1<Object, ?> callback;

  public SuccessListener(int kind, Function1<Object, ?> callback) {
    this.kind = kind;
    this.callback = callback;
  }

  @Override
  public final void onSuccess(Object result) {
    switch (kind) {
      case 0: {
        this.callback.invoke(result);
        break;
      }
      case 1: {
        this.callback.invoke(result);
        break;
      }
      default: {
        this.callback.invoke(result);
      }
    }
  }
}
