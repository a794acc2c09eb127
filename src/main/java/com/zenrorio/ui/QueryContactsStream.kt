/*
 * Streams phone rows from the contacts provider, sorted by display name ignoring case, and turns
 * them into Contact items. Each contact and each dedup key yields at most one item, marked
 * unavailable from ContactStatusManager. Items are handed to onBatch on the main thread in
 * fixed-size groups. The same list instance is cleared after each call, so onBatch must copy
 * anything it keeps. After the last batch, contacts in the activity's allContacts that
 * ContactStatusManager lacks are added to it.
 */
package com.zenrorio.ui

import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.zenrorio.model.Contact
import com.zenrorio.repository.ContactStatusManager
import com.zenrorio.util.PhoneNumbers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlin.coroutines.coroutineContext

/**
 * Queries the phone contacts sorted by name and delivers them in batches of [batchSize] to [onBatch]
 * on the main thread. With [onlyUnavailable] set, only unavailable contacts are delivered.
 * Afterwards, delivered contacts the repository doesn't know yet are added to it.
 */
internal suspend fun ContactListActivity.queryContactsStream(
    batchSize: Int,
    onlyUnavailable: Boolean,
    onBatch: (ArrayList<Contact>) -> Unit
) {
    // Without READ_CONTACTS this returns quietly: onBatch, the permission fallback and the
    // repository sync are all skipped.
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
        != PackageManager.PERMISSION_GRANTED) return

    // Track seen contact ids and dedup keys so each number is listed only once.
    val seenContactIds = HashSet<Long>(512)
    // Keys come from PhoneNumbers.dedupKey, or the number itself when that is null, so a shared
    // number is kept only for the first contact in name order.
    val seenDedup = HashSet<String>(1024)
    val batch = ArrayList<Contact>(batchSize)
    // Taken once, so every expiry check in this run compares against the query's start time.
    val now = System.currentTimeMillis()

    try {
        contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
            ),
            null, null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE ASC"
        )?.use { cursor ->
            val idIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val nameIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val photoIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)

            while (cursor.moveToNext()) {
                // On cancellation this returns at once, skipping the final flush and the
                // repository sync.
                if (!coroutineContext.isActive) return

                val contactId = cursor.getLong(idIdx)
                // The id is recorded before the number is checked, so only a contact's first phone
                // row counts; if that row fails validation, the whole contact is skipped.
                if (!seenContactIds.add(contactId)) continue

                val rawNumber = cursor.getString(numIdx) ?: ""
                val validated = PhoneNumbers.toE164(this@queryContactsStream, rawNumber) ?: continue
                if (validated.isBlank()) continue

                // This value only feeds the dedup key; the Contact stores the validated number.
                val number = PhoneNumbers.toE164(this@queryContactsStream, validated)?.trim() ?: validated
                val dedupKey = PhoneNumbers.dedupKey(number) ?: number

                if (!seenDedup.add(dedupKey)) continue

                val item = Contact(
                    name = cursor.getString(nameIdx) ?: "",
                    phone = validated,
                    photoUri = cursor.getString(photoIdx)
                )

                val isUnavailable = ContactStatusManager.isUnavailable(validated)
                val until = ContactStatusManager.getUnavailableUntil(validated)

                // A null until means unavailable with no end. An until at or before now leaves the
                // item with its default values.
                if (isUnavailable && (until == null || until > now)) {
                    item.isUnavailable = true
                    item.unavailableUntil = until
                }

                // Filtering happens after deduplication, so a number kept for an available contact
                // still blocks later contacts with it.
                if (!onlyUnavailable || item.isUnavailable) {
                    batch.add(item)
                }

                // With batchSize 50, the 50th accepted item triggers delivery. With batchSize 0
                // the size never matches, so everything arrives in the final flush.
                if (batch.size == batchSize) {
                    withContext(Dispatchers.Main) { onBatch(batch) }
                    batch.clear()
                    // Lets other coroutines run between batches.
                    yield()
                }
            }
        }
    } catch (e: SecurityException) {
        // Reading the contacts was denied; run the fallback on the main thread
        withContext(Dispatchers.Main) { showContactsPermissionRequired() }
        return
    }

    // Flush any remaining contacts
    if (batch.isNotEmpty()) {
        withContext(Dispatchers.Main) { onBatch(batch) }
        batch.clear()
    }

    // The sync reads whatever allContacts holds at this point on the main thread, not the batches
    // built in this run.
    val deliveredSnapshot = withContext(Dispatchers.Main) { allContacts.toList() }

    // Add delivered contacts the repository doesn't know yet
    deliveredSnapshot.forEach { item ->
        if (ContactStatusManager.appContext == null || !ContactStatusManager.isPrefsInitialized) return@forEach
        val key = ContactStatusManager.normalizePhone(item.phone) ?: return@forEach
        // Contacts already known by their normalized key are left unchanged; only new keys are
        // inserted.
        if (ContactStatusManager.contactsByKey.containsKey(key)) return@forEach
        val isUnavailable = ContactStatusManager.isUnavailable(item.phone)
        val until = ContactStatusManager.getUnavailableUntil(item.phone)
        // wantsSms comes from the "wantsSms_<key>" preference and defaults to true.
        ContactStatusManager.upsertContact(
            item.copy(
                isUnavailable = isUnavailable,
                unavailableUntil = until,
                wantsSms = ContactStatusManager.prefs.getBoolean("wantsSms_$key", true)
            )
        )
    }
}
