/*
 * Keeps an in-memory, lock-guarded list of device contacts indexed by normalized phone number,
 * plus a per-number availability status stored in SharedPreferences. init must run first to supply
 * the application context and the "contact_prefs" store. loadContacts then reads the contacts
 * provider off the main thread, merges the stored status into each entry and rebuilds the index.
 * Reads use getContact, getContactInfo and the name cache, falling back to provider lookups.
 * Writes go through updateContact, and saveContact mirrors each status into "unreachable_set" in
 * two other preference files.
 */
package com.zenrorio.repository

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Looper
import android.provider.ContactsContract
import com.zenrorio.model.Contact
import com.zenrorio.util.PhoneNumbers
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Singleton manager for contact statuses.
 */
object ContactStatusManager {

    /**
     * Null until init runs, and normalizePhone returns null while it is null. So every key lookup,
     * status read and save depends on init having been called first.
     */
    var appContext: Context? = null
    /**
     * Holds the per-number keys status_, until_, wantsSms_ and customMessage_, each followed by
     * the normalized number. Reading it before init throws, so outside callers check
     * isPrefsInitialized first.
     */
    lateinit var prefs: SharedPreferences

    // Memory cache of contacts for runtime use
    private val contacts = ArrayList<Contact>()
    /**
     * Guards contacts. phoneIndex stores positions into that list, so loadContacts and
     * upsertContact change the list and the index together while holding this lock.
     */
    private val lock = Any()
    /**
     * Maps a normalized number to its position in contacts. A position stays valid only while the
     * list is not reordered or shrunk.
     */
    private val phoneIndex = ConcurrentHashMap<String, Int>()
    /**
     * Maps a normalized number to a display name. Loading, lookups and upserts fill it, and no
     * method here removes entries, so a name can outlive its contact in the list.
     */
    val nameCache = ConcurrentHashMap<String, String>()
    // Index nach normalisierter Nummer (lesend)
    val contactsByKey: Map<String, Int> get() = phoneIndex
    val isPrefsInitialized: Boolean get() = ::prefs.isInitialized
    /**
     * Once this is set, later loadContacts calls return at once. The loading flag separately stops
     * a second load from running at the same time.
     */
    @Volatile private var contactsLoaded = false
    private val loading = AtomicBoolean(false)

    @JvmStatic
    fun init(context: Context) {
        // Keeps the application context, which lives as long as the process, rather than whatever
        // context the caller passed.
        appContext = context.applicationContext
        prefs = appContext!!.getSharedPreferences("contact_prefs", Context.MODE_PRIVATE)
    }

    // Loads contacts from the device once; skipped on the main thread or while a load is running
    @JvmStatic
    fun loadContacts(context: Context) {
        // The permission check uses appContext, while the query below uses the passed context.
        val ctx = appContext ?: return
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return

        // Provider queries block, so a main-thread call returns without loading and leaves
        // contactsLoaded false. A later background call can then still load.
        val isMain = Looper.myLooper() == Looper.getMainLooper()
        if (isMain) return

        if (contactsLoaded) return
        // compareAndSet lets only one thread through. A caller arriving during a running load
        // returns immediately instead of waiting, and sees the list as it was.
        if (!loading.compareAndSet(false, true)) return

        val loadedContacts = ArrayList<Contact>()
        val seen = HashSet<String>()

        try {
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            )

            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                null
            )?.use { cursor: Cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0) ?: continue
                    val raw = cursor.getString(1) ?: continue
                    // Rows whose number cannot be normalized are dropped. seen keeps only the
                    // first row per normalized number, so two raw spellings that normalize to the
                    // same key give one contact with the first name read.
                    val norm = PhoneNumbers.toE164(context, raw) ?: continue
                    if (seen.add(norm)) {
                        nameCache[norm] = name
                        loadedContacts.add(
                            Contact(
                                name = name,
                                phone = norm,
                                email = null,
                                photoUri = null,
                                customMessage = null,
                                isUnavailable = false,
                                unavailableUntil = null,
                                wantsSms = true
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Permission revoked or query error mid-flight
            loading.set(false)
            // Resetting loading lets a later call retry. contactsLoaded stays false and the
            // previous list is kept.
            return
        }

        // Persisted status can only be merged once init() has run
        if (appContext != null && ::prefs.isInitialized) {
            // Merge persisted status
            val merged = ArrayList<Contact>()
            for (c in loadedContacts) {
                // c.phone already holds the normalized value, so the status getters normalize it
                // again. Missing keys give defaults: available, no end time, no message, and the
                // loaded wantsSms of true.
                val phone = c.phone ?: ""
                val unavailable = isUnavailable(phone)
                val until = getUnavailableUntil(phone)
                val message = getCustomMessage(phone)
                val normalized = normalizePhone(c.phone)
                val wantsSms = if (normalized != null)
                    prefs.getBoolean("wantsSms_${normalized}", c.wantsSms) else c.wantsSms
                merged.add(c.copy(
                    isUnavailable = unavailable,
                    unavailableUntil = until,
                    customMessage = message,
                    wantsSms = wantsSms
                ))
            }

            // The list and the index are replaced in one locked block, so getContacts returns
            // either the old set or the new one.
            synchronized(lock) {
                contacts.clear()
                contacts.addAll(merged)
                rebuildIndex(contacts)
            }
        }

        contactsLoaded = true
        loading.set(false)
    }

    /**
     * Stores list positions. For example, a third contact with number N gives phoneIndex[N] = 2. A
     * later entry with the same normalized number overwrites the earlier position.
     */
    fun rebuildIndex(list: ArrayList<Contact>) {
        phoneIndex.clear()
        for (i in list.indices) {
            val c = list[i]
            val norm = normalizePhone(c.phone)
            if (norm != null) phoneIndex[norm] = i

            val name = c.name
            if (!name.isNullOrBlank()) {
                normalizePhone(c.phone)?.let { nameCache[it] = name }
            }
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate without the lock, and later changes do not
     * appear in it.
     */
    @JvmStatic
    fun getContacts(): List<Contact> = synchronized(lock) { contacts.toList() }
    

    fun getContact(phone: String?): Contact? {
        val normalized = normalizePhone(phone) ?: return null
        // The index is read outside the lock and the list inside it. getOrNull returns null when
        // the position is past the end.
        val idx = phoneIndex[normalized] ?: return null
        return synchronized(lock) {
            contacts.getOrNull(idx)
        }
    }

    // Resolves a display name from the caches first, then from the contacts provider
    fun getDisplayName(context: Context, phoneNumber: String): String? {
        // Checks nameCache first, then the in-memory contact, then a provider query, and a blank
        // name falls through to the next source. A number that cannot be normalized returns null
        // without any query.
        val normalized = normalizePhone(phoneNumber) ?: return null

        nameCache[normalized]?.let { cached ->
            if (cached.isNotBlank()) return cached
        }

        getContact(phoneNumber)?.name?.let { if (it.isNotBlank()) return it }

        return try {
            // lookupName returns null on the main thread or without permission, so a UI-thread
            // call only gets cached names.
            lookupName(phoneNumber)
        } catch (e: Exception) {
            null
        }
    }

    // Queries the contacts provider for each lookup candidate of the number
    fun lookupName(phoneNumber: String?): String? {
        val context = appContext ?: return null

        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) return null

        val isMainLooper = Looper.myLooper() == Looper.getMainLooper()
        if (isMainLooper) return null

        val resolver = context.contentResolver
        val normalized = normalizePhone(phoneNumber)

        // Each variant from PhoneNumbers.lookupVariants is queried in order, and the first variant
        // that yields a row decides the result.
        val candidates = PhoneNumbers.lookupVariants(context, phoneNumber)
        for (candidate in candidates) {
            val uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI.buildUpon()
                .appendPath(candidate)
                .build()

            var cursor: Cursor? = null
            try {
                cursor = resolver.query(
                    uri,
                    arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                    null,
                    null,
                    null
                )
            } catch (se: SecurityException) {
                // Permission revoked between check and query
                return null
            } catch (e: Exception) {
                // Any other query failure only skips this candidate. A SecurityException, by
                // contrast, ends the whole lookup with null.
                continue
            }

            try {
                cursor?.use {
                    if (it.moveToFirst()) {
                        val idx = it.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)
                        val name = it.getString(idx)
                        // Only a non-blank name with a normalizable number is cached. A blank or
                        // null name from the first row is still returned, and later candidates are
                        // not tried.
                        if (!name.isNullOrBlank() && normalized != null) {
                            nameCache[normalized] = name
                        }
                        return name
                    }
                }
            } catch (se: SecurityException) {
                return null
            } catch (e: Exception) {
            }
        }

        return null
    }

    // --- Persistent status access ---

    fun getContactInfo(rawPhone: String?): Contact? {
        // Builds a Contact for any number, including one that is not in the list. Status fields
        // come from prefs, not from the cached entry, so they reflect the last saveContact.
        val context = appContext ?: return null
        if (!::prefs.isInitialized) return null

        val normalized = normalizePhone(rawPhone) ?: return null

        val cached = getContact(rawPhone)
        val isUnavailable = prefs.getBoolean("status_$normalized", false)
        val unavailableUntil = if (prefs.contains("until_$normalized"))
            prefs.getLong("until_$normalized", 0L) else null
        // wantsSms defaults to true, matching the value loadContacts starts from. until_ is read
        // only when the key exists, so a missing key gives null rather than 0.
        val wantsSms = prefs.getBoolean("wantsSms_$normalized", true)
        val customMessage = prefs.getString("customMessage_$normalized", null)

        // Name sources in order are the in-memory contact, nameCache, a provider lookup, then an
        // empty string. A blank result is not cached.
        val nameToUse =
            cached?.name?.takeIf { it.isNotBlank() }
            ?: nameCache[normalized]?.takeIf { it.isNotBlank() }
            ?: lookupName(rawPhone)
            ?: ""

        if (nameToUse.isNotBlank()) {
            nameCache[normalized] = nameToUse
        }

        // phone keeps the raw input rather than the normalized key, unlike the entries
        // loadContacts builds.
        return Contact(
            name = nameToUse,
            phone = rawPhone ?: "",
            email = cached?.email,
            photoUri = cached?.photoUri,
            customMessage = customMessage,
            isUnavailable = isUnavailable,
            unavailableUntil = unavailableUntil,
            wantsSms = wantsSms
        )
    }

    fun isUnavailable(phone: String): Boolean {
        // A number that cannot be normalized counts as available.
        val normalized = normalizePhone(phone) ?: return false
        return prefs.getBoolean("status_$normalized", false)
    }

    fun getUnavailableUntil(rawPhone: String?): Long? {
        val normalized = normalizePhone(rawPhone) ?: return null
        return if (prefs.contains("until_$normalized"))
            prefs.getLong("until_$normalized", 0L) else null
    }

    fun getCustomMessage(rawPhone: String?): String? {
        val normalized = normalizePhone(rawPhone) ?: return null
        return prefs.getString("customMessage_$normalized", null)
    }

    @JvmStatic
    fun countUnavailable(context: Context): Int {
        var list = getContacts()
        // An empty list triggers one synchronous load first. That load does nothing on the main
        // thread or after an earlier load, so the count can stay 0.
        if (list.isEmpty()) {
            loadContacts(context)
            list = getContacts()
        }
        return list.count { it.isUnavailable }
    }

    @JvmStatic
    fun expireUnavailable(): Int {
        var changed = 0
        val now = System.currentTimeMillis()

        // An entry with unavailableUntil 1000 is cleared when now is 1500. One with 1500 stays
        // until now passes it, because the comparison is strict. Entries with a null end time
        // never expire here. Status, end time and message are all reset.
        val expired = synchronized(lock) {
            contacts
                .filter { it.isUnavailable && it.unavailableUntil != null && it.unavailableUntil!! < now }
                .map {
                    it.copy(
                        isUnavailable = false,
                        unavailableUntil = null,
                        customMessage = null
                    )
                }
        }

        // The writes happen outside the lock, one contact at a time. saveContact updates the
        // stored keys and sets, and upsertContact replaces the list entry at its indexed position.
        for (updated in expired) {
            saveContact(updated)
            upsertContact(updated)

            normalizePhone(updated.phone)?.let { normalized ->
                appContext?.let { ctx ->
                    updateUnreachableSet(ctx, false, normalized, "unreachable")
                    updateUnreachableSet(ctx, false, normalized, "settings")
                }
            }

            changed++
        }

        return changed
    }

    // --- Persistence ---

    fun saveContact(contact: Contact) {
        if (!::prefs.isInitialized) return
        // Does nothing before init or for a number that cannot be normalized, so neither prefs nor
        // the sets change.
        val normalized = normalizePhone(contact.phone) ?: return

        prefs.edit().apply {
            putBoolean("status_$normalized", contact.isUnavailable)
            putBoolean("wantsSms_$normalized", contact.wantsSms)

            // A null end time or an empty message removes the key, so later reads return null
            // instead of an older value.
            if (contact.unavailableUntil != null)
                putLong("until_$normalized", contact.unavailableUntil!!)
            else
                remove("until_$normalized")

            if (!contact.customMessage.isNullOrEmpty())
                putString("customMessage_$normalized", contact.customMessage)
            else
                remove("customMessage_$normalized")

            // apply writes to disk asynchronously, but the new values are readable from prefs
            // immediately.
            apply()
        }

        val isUnavailable = contact.isUnavailable

        // Mirror the status into the unreachable sets
        appContext?.let { ctx ->
            updateUnreachableSet(ctx, isUnavailable, normalized, "unreachable")
            updateUnreachableSet(ctx, isUnavailable, normalized, "settings")
        }
    }

    // Only inspects the current state; block_private_enabled is no longer toggled automatically
    fun logAutoToggleState() {
        val ctx = appContext ?: return
        val now = System.currentTimeMillis()

        val contacts = getContacts()
        // A contact counts here when it is flagged and its end time is either null or still in the
        // future. An empty list gives false.
        val allUnavailable = contacts.isNotEmpty() && contacts.all {
            it.isUnavailable && (it.unavailableUntil == null || it.unavailableUntil!! > now)
        }

        val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefs.getBoolean("block_private_enabled", false)
    }

    fun updateUnreachableSet(
        context: Context,
        isUnavailable: Boolean,
        phone: String,
        prefsName: String
    ) {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // The set is copied before it is changed, because SharedPreferences requires that a set
        // from getStringSet is not modified. The write happens only when add or remove actually
        // changed membership.
        val existing = prefs.getStringSet("unreachable_set", emptySet())?.toMutableSet()
            ?: mutableSetOf()

        val changed = if (isUnavailable) existing.add(phone) else existing.remove(phone)

        if (changed) {
            prefs.edit().putStringSet("unreachable_set", existing).apply()
        }
    }

    fun upsertContact(updated: Contact) {
        val normalized = normalizePhone(updated.phone) ?: return
        synchronized(lock) {
            // An entry found in the index is replaced in place. An unknown number, or an index
            // outside the list range, appends and indexes the new position, which leaves the other
            // positions unchanged.
            val idx = phoneIndex[normalized]
            if (idx != null && idx in contacts.indices) {
                contacts[idx] = updated
            } else {
                val newIdx = contacts.size
                contacts.add(updated)
                phoneIndex[normalized] = newIdx
            }

            if (!updated.name.isNullOrBlank()) {
                nameCache[normalized] = updated.name
            }
        }
    }

    // Liste und gespeicherter Status zugleich (der Anrufschutz liest den gespeicherten)
    fun updateContact(contact: Contact) {
        // The list is updated first and the stored status second, so both reflect the same
        // Contact.
        upsertContact(contact)
        saveContact(contact)
    }

    // Anzeigeformat der Nummer; die Nummer selbst, wenn sie nicht lesbar ist
    fun formatNumber(phone: String): String =
        normalizePhone(phone)?.let { android.telephony.PhoneNumberUtils.formatNumber(it, java.util.Locale.getDefault().country) } ?: phone

    /**
     * Every key in this object comes from here. It returns null before init or for null or blank
     * input, and otherwise whatever PhoneNumbers.toE164 gives, which may itself be null.
     */
    fun normalizePhone(phone: String?): String? {
        val ctx = appContext ?: return null
        if (phone.isNullOrBlank()) return null
        return PhoneNumbers.toE164(ctx, phone)
    }
}
