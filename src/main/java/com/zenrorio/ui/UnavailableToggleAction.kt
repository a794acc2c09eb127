package com.zenrorio.ui

import com.zenrorio.model.Contact
import com.zenrorio.repository.ContactStatusManager

/**
 * Toggles the unavailable status for a contact. When enabling, hands the contact to the adapter
 * without an end time; when disabling, clears the status and stores the contact.
 */
class UnavailableToggleAction(
    private val contact: Contact,
    private val adapter: ContactAdapter
) : () -> Unit {
    override fun invoke() {
        // When enabling, the contact's fields stay untouched here; the adapter gets a null end
        // time, meaning no end.
        if (!contact.isUnavailable) {
            adapter.showSmsChoiceDialog(contact, null)
            return
        }
        contact.isUnavailable = false
        contact.unavailableUntil = null
        contact.customMessage = null
        contact.wantsSms = true
        ContactStatusManager.saveContact(contact)
        // The entry found by phone is reset too, in case it is a different instance from contact,
        // so both agree.
        val existing = ContactStatusManager.getContact(contact.phone)
        if (existing != null) {
            existing.isUnavailable = false
            existing.unavailableUntil = null
            existing.customMessage = null
            existing.wantsSms = true
        }
        // Refresh the list so it shows the cleared status.
        adapter.notifyDataSetChanged()
    }
}
