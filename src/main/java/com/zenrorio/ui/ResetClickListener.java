/*
 * Handles two reset buttons chosen by kind. Kind 0 empties the shared missed-call list under the
 * repository lock, saves it, refreshes the list, sets the count_blocked badge to zero and shows a
 * toast. Any other kind starts resetting all unavailable contacts to available, one reset at a
 * time. A resetInProgress flag blocks repeated clicks, the controls are disabled, a spinner is
 * shown, and any running load job is cancelled first.
 */
package com.zenrorio.ui;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrorio.R;
import com.zenrorio.repository.MissedCallRepository;
import com.zenrorio.util.AppSettings;
import com.zenrorio.util.CallsBadge;

import kotlinx.coroutines.Job;

public final class ResetClickListener implements View.OnClickListener {
    public final int kind;

    public final AppCompatActivity target;

    public ResetClickListener(AppCompatActivity activityRef, int kind) {
        this.kind = kind;
        this.target = activityRef;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MissedCallsActivity missedCallsActivity = (MissedCallsActivity) this.target;
                MissedCallRepository.ensureInitialized();
                // Clearing under MissedCallRepository.lock keeps it from interleaving with other
                // code that synchronizes on the same lock.
                synchronized (MissedCallRepository.lock) {
                    MissedCallRepository.missedCalls.clear();
                }
                // Saving happens after the lock is released and sees the list already emptied.
                MissedCallRepository.saveToPrefs();
                missedCallsActivity.refreshList();
                AppSettings.updateBadgeCount(missedCallsActivity, "count_blocked", 0, true);
                CallsBadge.reapply(missedCallsActivity);
                Toast.makeText(missedCallsActivity, missedCallsActivity.getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                return;
            default:
                UnavailableContactsActivity unavailableContactsActivity = (UnavailableContactsActivity) this.target;
                // Repeated taps return here until resetInProgress is cleared, and this listener
                // never clears it itself.
                if (unavailableContactsActivity.resetInProgress) {
                    return;
                }
                unavailableContactsActivity.resetInProgress = true;
                unavailableContactsActivity.setControlsEnabled(false);
                unavailableContactsActivity.setSpinnerVisible(true);
                // The previous loadJob is cancelled and cleared before the reset coroutine is
                // launched.
                Job job = unavailableContactsActivity.loadJob;
                if (job != null) {
                    job.cancel(null);
                }
                unavailableContactsActivity.loadJob = null;
                unavailableContactsActivity.performResetAllAvailable();
                return;
        }
    }
}
