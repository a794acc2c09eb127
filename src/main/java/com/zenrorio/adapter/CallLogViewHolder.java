/*
 * Value holder for the five TextViews of one call-log row, with equality, hashing and text form
 * all derived from those five references. Fields are compared with Intrinsics.areEqual, which is
 * equals that tolerates null on either side.
 */
package com.zenrorio.adapter;

import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds one row's text views. Equality and hash cover all five fields.
 */
public final class CallLogViewHolder {
  public final TextView nameView;
  public final TextView phoneView;
  public final TextView timeView;
  public final TextView messageView;
  public final TextView blockedBadge;

  /**
   * Stores the references as given and checks nothing, so a null view is accepted here; equals and
   * toString tolerate it.
   */
  public CallLogViewHolder(TextView nameView, TextView phoneView, TextView timeView, TextView messageView, TextView blockedBadge) {
    this.nameView = nameView;
    this.phoneView = phoneView;
    this.timeView = timeView;
    this.messageView = messageView;
    this.blockedBadge = blockedBadge;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (!(o instanceof CallLogViewHolder)) {
      // null and any other type fail the instanceof test, so equals(null) is false.
      return false;
    } else {
      CallLogViewHolder other = (CallLogViewHolder)o;
      // Fields are compared in declaration order. The first mismatch returns false.
      if (!Intrinsics.areEqual(this.nameView, other.nameView)) {
        return false;
      } else if (!Intrinsics.areEqual(this.phoneView, other.phoneView)) {
        return false;
      } else if (!Intrinsics.areEqual(this.timeView, other.timeView)) {
        return false;
      } else if (!Intrinsics.areEqual(this.messageView, other.messageView)) {
        return false;
      } else {
        // When the first four match, the badge decides; two null badges count as equal.
        return Intrinsics.areEqual(this.blockedBadge, other.blockedBadge);
      }
    }
  }

  @Override
  public final int hashCode() {
    // Only blockedBadge is allowed to be null here. A null in the other four views throws
    // NullPointerException.
    int result = this.nameView.hashCode();
    result = result * 31 + this.phoneView.hashCode();
    result = result * 31 + this.timeView.hashCode();
    result = result * 31 + this.messageView.hashCode();
    TextView badge = this.blockedBadge;
    // A missing badge contributes 0, e.g. view hashes a, b, c, d and no badge give
    // (((a*31+b)*31+c)*31+d)*31, with int overflow wrapping silently.
    int badgeHash = 0;
    if (badge == null) {
      badgeHash = 0;
    } else {
      badgeHash = badge.hashCode();
    }

    // Uses the usual 31 multiplier over the same five fields that equals compares, so equal
    // holders hash alike.
    return result * 31 + badgeHash;
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    // The label says ViewHolder, not the class name.
    builder.append("ViewHolder(nameView=");
    // append(Object) writes each view's own toString, or the word null for an absent view.
    builder.append(this.nameView).append(", phoneView=").append(this.phoneView).append(", timeView=").append(this.timeView).append(", messageView=").append(this.messageView).append(", blockedBadge=").append(this.blockedBadge).append(')');
    return builder.toString();
  }
}
