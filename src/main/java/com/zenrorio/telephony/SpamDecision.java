/*
 * Immutable value holding the spam verdict for one call: the mode to apply, a numeric score and a
 * text reason, with equality based on all three fields.
 */
package com.zenrorio.telephony;

import java.util.Objects;

/**
 * Ergebnis der Spam-Prüfung für einen eingehenden Anruf.
 */
public final class SpamDecision {
    public final CallScreeningServiceImpl.SpamMode action; // Mode
    public final double score;
    public final String reason;

    public SpamDecision( final CallScreeningServiceImpl.SpamMode action,  final double score,  final String reason) {
        this.action = action;
        this.score = score;
        this.reason = reason;
    }

    @Override
    public final String toString() {
        return "SpamDecision(action=" + this.action + ", score=" + this.score + ", reason=" + this.reason + ")";
    }

    @Override
    public final int hashCode() {
        // Combines the field hashes as (action * 31 + score) * 31 + reason, covering the same
        // three fields that equals compares.
        return this.reason.hashCode() + ((Double.hashCode(this.score) + (this.action.hashCode() * 31)) * 31);
    }

    @Override
    public final boolean equals( Object obj) {
        if (this != obj) {
            if (!(obj instanceof SpamDecision)) {
                return false;
            }
            SpamDecision spamDecision = (SpamDecision) obj;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which
            // agrees with Double.hashCode.
            if (this.action != spamDecision.action || Double.compare(this.score, spamDecision.score) != 0 || !Objects.equals(this.reason, spamDecision.reason)) {
                return false;
            }
        }
        return true;
    }
}
