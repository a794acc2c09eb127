/*
 * Base activity that applies the app locale on attach, on create and on configuration change, and
 * gates access by subscription state on each resume. When the user is not pro and a stored trial
 * end has passed, it first tries a one-time entitlement refresh screen. Failing that, it shows a
 * nudge and tries an upgrade screen, then a web purchase page tagged with the user id, and
 * finishes once either page opens. paywallShown and refreshLaunched stop these steps from
 * repeating on the same instance.
 */
package com.zenrorio.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.zenrorio.R;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Method;

import kotlin.Pair;
import kotlin.text.StringsKt;

import entitlement.EntitlementManager;

import app.util.LocaleHelper;

public abstract class BaseActivity extends AppCompatActivity {
  /**
   * Set only after a paywall page has been started; once it is true, onResume skips every check.
   */
  public boolean paywallShown;
  /**
   * Set before the gate screen is resolved, so the refresh is attempted at most once per instance
   * even when that screen is not found.
   */
  public boolean refreshLaunched;

  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(LocaleHelper.setAppLocale(base));
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    LocaleHelper.setAppLocale(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    LocaleHelper.setAppLocale(this);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Access subscription status
    EntitlementManager.isPro(this);
    EntitlementManager.trialDaysLeft(this);
    if (!this.paywallShown && !this.isFinishing() && !this.isDestroyed()) {
      boolean isPro = EntitlementManager.isPro(this);
      long nowMs = System.currentTimeMillis();
      long end = 0L;
      // Expired requires not pro, a positive trial_end_ms in the notthere_pro preferences, and now
      // at or past it; a missing key reads 0 and counts as not expired.
      boolean isTrialExpired = !EntitlementManager.isPro(this)
          && (end = this.getSharedPreferences("notthere_pro", 0).getLong("trial_end_ms", 0L)) > 0L
          && nowMs >= end;
      String message = "entitlement → isPro=" + isPro + " expired=" + isTrialExpired + " days=" + EntitlementManager.trialDaysLeft(this);
      Log.i("BaseGate", message);

      Pair state = new Pair(Boolean.valueOf(isPro), Boolean.valueOf(isTrialExpired));
      isPro = ((Boolean)state.component1()).booleanValue();
      isTrialExpired = ((Boolean)state.component2()).booleanValue();
      if (!isPro && isTrialExpired && !this.refreshLaunched) {
        this.refreshLaunched = true;
        Intent gate = (new Intent()).setClassName(this.getPackageName(), "com.zenrorio.play.AuthGateActivity");
        // When the gate activity does not resolve, control falls through to the paywall steps
        // during this same resume.
        if (gate.resolveActivity(this.getPackageManager()) != null) {
          Log.i("BaseGate", "Launching AuthGateActivity for entitlement refresh (web)");
          this.startActivity(gate);
          return;
        }

        Log.w("BaseGate", "AuthGateActivity not found – skipping refresh");
      }

      if (!isPro && isTrialExpired) {
        try {
          // Toast errors are swallowed so they cannot stop the paywall steps.
          Toast.makeText((Context)this, this.getString(R.string.trial_nudge_message), Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
        }

        Object upgradeResult;
        try {
          // The class is looked up by name; any failure to find or start it yields FALSE and leads
          // to the web page.
          Class upgrade = Class.forName("com.zenrorio.ui.UpgradeActivity");
          this.startActivity(new Intent((Context)this, upgrade));
          upgradeResult = Boolean.TRUE;
        } catch (Throwable e) {
          upgradeResult = Boolean.FALSE;
        }

        if (!(Boolean) upgradeResult) {
          // Read the signed-in user's id reflectively; fall back to an empty id
          String uid;
          // A missing user, a non-string id, a blank id or any reflection error each leave uid as
          // an empty string.
          try {
            Method getInstance = FirebaseAuth.class.getMethod("getInstance");
            uid = null;
            Object auth = getInstance.invoke(null, new Object[0]);
            Object user = auth.getClass().getMethod("getCurrentUser").invoke(auth);
            if (user != null) {
              Object uidValue = user.getClass().getMethod("getUid").invoke(user);
              if (uidValue instanceof String) {
                uid = (String) uidValue;
              }
              if (uid == null || StringsKt.isBlank(uid)) {
                uid = "";
              }
            } else {
              uid = "";
            }
          } catch (Throwable e) {
            uid = "";
          }

          // Uri.encode percent-escapes the id so it cannot break the URL fragment.
          String url = "https://shop.example/index.html#kaufen?uid=" + Uri.encode(uid);

          Object openResult;
          try {
            Intent uI = new Intent("android.intent.action.VIEW", Uri.parse(url));
            this.startActivity(uI);
            openResult = Boolean.TRUE;
          } catch (Throwable e) {
            openResult = Boolean.FALSE;
          }

          // Returning without setting paywallShown means the next resume runs the whole gate
          // again.
          if (!(Boolean) openResult) {
            Log.w("BaseGate", "Paywall konnte nicht geöffnet werden (Store=web).");
            return;
          }
        }

        this.paywallShown = true;
        this.finish();
      }
    }
  }
}
