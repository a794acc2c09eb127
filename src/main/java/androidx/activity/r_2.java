/*
 * Static wrappers around API 33 platform calls: typed package-query flags, a cast to
 * OnBackInvokedCallback, a typed Parcelable lookup under a fixed key, and callback registration at
 * a fixed priority.
 */
package androidx.activity;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class r_2 {
    public static PackageManager.ApplicationInfoFlags c() {
        // Wraps GET_META_DATA in the typed flags object that the API 33 package queries take.
        return PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA);
    }

    public static PackageManager.PackageInfoFlags d() {
        return PackageManager.PackageInfoFlags.of(0);
    }

    public static OnBackInvokedCallback f(Object obj) {
        // Throws ClassCastException when obj is not an OnBackInvokedCallback.
        return (OnBackInvokedCallback) obj;
    }

    public static Object j(Bundle bundle) {
        // Uses the class-typed getParcelable, so the value is read as a PendingIntent without a
        // cast.
        return bundle.getParcelable("dialog.intent", PendingIntent.class);
    }

    public static void l(OnBackInvokedDispatcher onBackInvokedDispatcher, v_2 callback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(1000000, callback);
    }
}
