/*
 * Brings up the stores for contact status, call log and missed calls, always handing them the
 * application context, and offers a refresh that runs the same setup and then resets outdated
 * unavailable statuses.
 */
package app.field;

import android.content.Context;

import com.zenrorio.repository.CallLogCache;
import com.zenrorio.repository.ContactStatusManager;
import com.zenrorio.repository.MissedCallRepository;

/** Start- und Auffrischschritte der App-Speicher. */
public final class AppStores {

    /** Initialisiert Kontaktstatus, Anrufliste und verpasste Anrufe (mehrfacher Aufruf schadet nicht). */
    public static void init(Context ctx) {
        // The stores receive the application context, never the activity, service or worker that
        // called init.
        Context app = ctx.getApplicationContext();
        ContactStatusManager.init(app);
        CallLogCache.INSTANCE.initialize(app);
        MissedCallRepository.INSTANCE.init(app);
    }

    /** Nach Ablauf der globalen Nichterreichbarkeit: abgelaufene Kontaktstatus zurücksetzen. */
    public static void refresh(Context ctx) {
        init(ctx);
        ContactStatusManager.expireUnavailable();
    }
}
