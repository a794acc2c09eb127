/*
 * Shows a long toast telling the user that contacts permission is required.
 */
package com.zenrorio.ui

import android.widget.Toast
import com.zenrorio.R

suspend fun ContactListActivity.showContactsPermissionRequired() {
    Toast.makeText(this, R.string.contacts_permission_required, Toast.LENGTH_LONG).show()
}
