/*
 * Returns a copy of the list of loaded contacts, which later additions or removals do not affect.
 */
package com.zenrorio.ui

import com.zenrorio.model.Contact

suspend fun ContactListActivity.snapshotContacts(): List<Contact> = allContacts.toList()
