package com.zenrorio.model

data class Contact(
    val name: String,
    val phone: String,
    val email: String? = null,
    val photoUri: String? = null,
    var customMessage: String? = null,
    var isUnavailable: Boolean = false,
    var unavailableUntil: Long? = null,
    var wantsSms: Boolean = true // Kontakt möchte SMS erhalten (Standard: true)
) {
    /**
     * An end time at or before now counts as available, even while isUnavailable stays true.
     */
    fun isTemporarilyUnavailable(): Boolean {
        // unavailable with no end time or an end time in the future
        return isUnavailable && (unavailableUntil == null || unavailableUntil!! > System.currentTimeMillis())
    }
}
