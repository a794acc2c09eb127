/*
 * Streams contacts in on the IO dispatcher, then sorts them by name with a locale-aware
 * comparison. It rebuilds the visible list from the result, filtered by the search query when one
 * is set.
 */
package com.zenrorio.ui

import java.text.Collator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ContactListActivity.loadContactsIncremental(onlyUnavailable: Boolean) {
    val callback = ContactListBatchCallback(this)
    // Streams contacts in batches of 25 on a background dispatcher
    withContext(Dispatchers.IO) { queryContactsStream(25, onlyUnavailable, callback) }
    // PRIMARY strength compares base letters only, so differences in case and accents do not
    // change the order.
    val collator = Collator.getInstance(getAppLocale()).apply { strength = Collator.PRIMARY }
    allContacts.sortWith { a, b -> collator.compare(a.name, b.name) }
    if (searchQuery.isBlank()) {
        visibleContacts.clear()
        visibleContacts.addAll(allContacts)
    } else {
        val filtered = filterContacts(allContacts, searchQuery)
        visibleContacts.clear()
        visibleContacts.addAll(filtered)
        visibleContacts.sortWith { a, b -> collator.compare(a.name, b.name) }
    }
    refreshAdapter()
    if (!hasLoadedContacts) {
        hasLoadedContacts = true
    }
}
