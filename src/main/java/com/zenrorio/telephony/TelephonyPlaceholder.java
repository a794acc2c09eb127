/*
 * Empty final class in the telephony package with no members.
 */
package com.zenrorio.telephony;

public final class TelephonyPlaceholder {
}
