/*
 * Task failure handler whose kind selects the reaction: kind 0 passes the exception to
 * AuthGateActivity.fallbackToLocalTrial, and any other kind logs a credential sign-in failure and
 * finishes the activity.
 */
package com.zenrorio.play;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class FailureListener implements OnFailureListener {
  public final int kind;
  public final AuthGateActivity activity;

  public FailureListener(AuthGateActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onFailure(Exception e) {
    switch (kind) {
      case 0: {
        AuthGateActivity.fallbackToLocalTrial(activity, e);
        break;
      }
      default: {
        Log.e("AuthGate", "Firebase signInWithCredential FAILED", e);
        this.activity.finish();
      }
    }
  }
}
