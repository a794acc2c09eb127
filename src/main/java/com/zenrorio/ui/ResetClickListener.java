package com.zenrorio.ui;

import android.view.View;
import android.widget.Toast;

import androidx.work.impl.model.f_2;

import app.field.LifecycleScopes;
import app.tasks2.ActivityRef;

import com.bumptech.glide.d_2;
import com.zenrorio.R;
import com.zenrorio.repository.MissedCallRepository;

import kotlin.collections.builders.c_2;
import kotlinx.coroutines.n1_2;

/**
 * Kind 0 clears the missed-call list of a MissedCallsActivity. Any other kind starts a reset on an
 * UnavailableContactsActivity.
 */
public final class ResetClickListener implements View.OnClickListener {
    public final int kind;

    public final ActivityRef target;

    public ResetClickListener(ActivityRef activityRef, int kind) {
        this.kind = kind;
        this.target = activityRef;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MissedCallsActivity missedCallsActivity = (MissedCallsActivity) this.target;
                int defaultMode = MissedCallsActivity.DEFAULT_MODE;
                c_2.l(missedCallsActivity, "this$0");
                MissedCallRepository repository = MissedCallRepository.INSTANCE;
                // The list is loaded before clearing, so save() below persists an empty list and
                // no stored entries are read back in afterwards.
                MissedCallRepository.ensureLoaded();
                // Clearing happens under LOCK, so other users of calls see either the old list or
                // an empty one.
                synchronized (MissedCallRepository.LOCK) {
                    MissedCallRepository.calls.clear();
                }
                MissedCallRepository.save();
                missedCallsActivity.refreshList();
                d_2.J(missedCallsActivity, "count_blocked", 0, true);
                f_2.h0(missedCallsActivity);
                Toast.makeText(missedCallsActivity, missedCallsActivity.getString(R.string.deleted), 0).show();
                return;
            default:
                UnavailableContactsActivity unavailableContactsActivity = (UnavailableContactsActivity) this.target;
                int zero = UnavailableContactsActivity.ZERO;
                c_2.l(unavailableContactsActivity, "this$0");
                // Guards against a second tap while a reset runs. The flag is set to true here and
                // is not cleared by this listener.
                if (unavailableContactsActivity.reloadDisabled) {
                    return;
                }
                unavailableContactsActivity.reloadDisabled = true;
                unavailableContactsActivity.setControlsEnabled(false);
                unavailableContactsActivity.setSpinnerVisible(true);
                // The previous loadJob is handed c(null) and cleared before the reset coroutine is
                // launched.
                n1_2 job = unavailableContactsActivity.loadJob;
                if (job != null) {
                    job.c(null);
                }
                unavailableContactsActivity.loadJob = null;
                c_2.D(LifecycleScopes.getLifecycleScope(unavailableContactsActivity), null, null, new UnavailableContactsActivity$performResetAllAvailable$1(unavailableContactsActivity, null), 3);
                return;
        }
    }
}
