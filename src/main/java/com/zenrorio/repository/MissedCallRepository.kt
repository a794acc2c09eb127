/*
 * Keeps a process-wide list of missed calls in memory, mirrored as a JSON array in private
 * SharedPreferences and capped at 500 entries. init must run once before the other methods: it
 * loads the stored entries, converts numbers to E.164 and fills in missing contact names through a
 * contacts lookup. Every change to the list happens while holding `lock`, and each writer then
 * calls saveToPrefs, which serialises a copy and writes it asynchronously. markAutoSmsSent links a
 * sent auto-SMS to a blocked call from the same number that it followed by at most five minutes.
 */
package com.zenrorio.repository

import android.content.Context
import android.content.SharedPreferences
import android.provider.ContactsContract
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zenrorio.model.MissedCall
import com.zenrorio.util.PhoneNumbers

object MissedCallRepository {

    private const val PREFS_NAME = "missed_call_prefs"
    private const val KEY_LIST = "missed_calls"
    private const val LIMIT = 500

    private val gson = Gson()
    /**
     * Guards every read and write of _missedCalls in this object; code iterating missedCalls from
     * outside can synchronize on it to see a consistent list.
     */
    @JvmField val lock = Any()

    private lateinit var prefs: SharedPreferences
    lateinit var appContext: Context

    /**
     * Volatile so the unlocked checks in init and ensureInitialized see the value written inside
     * the synchronized block.
     */
    @Volatile private var initialized = false
    private val _missedCalls = ArrayList<MissedCall>()
    /**
     * Same instance as _missedCalls, not a copy, so changes made through it are not persisted
     * until saveToPrefs runs.
     */
    @JvmField val missedCalls: ArrayList<MissedCall> = _missedCalls

    fun init(context: Context) {
        // Double-checked start: initialized is set last, so a second caller never returns early
        // before the list has been loaded.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            appContext = context.applicationContext
            prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            CallLogCache.initialize(appContext)
            loadFromPrefs()
            initialized = true
        }
    }

    // —— Hilfen ——

    @JvmStatic fun ensureInitialized() {
        check(initialized) { "MissedCallRepository.init(context) nicht aufgerufen" }
    }

    fun lookupContactName(number: String?): String? {
        if (number.isNullOrBlank()) return null
        // If variant generation throws, only the raw number is queried.
        val variants = try {
            PhoneNumbers.lookupVariants(appContext, number)
        } catch (e: Throwable) {
            listOf(number)
        }
        val cr = appContext.contentResolver
        // Variants are tried in order, and the return inside use leaves the whole function at the
        // first contact found, so later variants are not queried.
        variants.forEach { num ->
            val uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI.buildUpon()
                .appendPath(num)
                .build()
            // A failing query for one variant is ignored and the next variant is tried.
            try {
                cr.query(
                    uri,
                    arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                    null,
                    null,
                    null
                )?.use { c ->
                    if (c.moveToFirst()) {
                        return c.getString(
                            c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)
                        )
                    }
                }
            } catch (e: Exception) {}
        }
        return null
    }

    /**
     * Runs inside init before initialized is true; parsing happens outside the lock and only the
     * final swap is locked.
     */
    private fun loadFromPrefs() {
        val json = prefs.getString(KEY_LIST, null)
        if (json.isNullOrEmpty()) {
            return
        }
        val loaded: List<MissedCall> = try {
            val elem = JsonParser.parseString(json)
            // A stored value whose root is not an array loads as an empty list and so clears the
            // in-memory list.
            if (!elem.isJsonArray) {
                emptyList()
            } else {
                val arr = elem.asJsonArray
                val out = ArrayList<MissedCall>(arr.size())
                for (el in arr) {
                    if (!el.isJsonObject) continue
                    val obj = el.asJsonObject
                    // Entries with a missing or blank number are skipped; other fields get
                    // defaults: timestamp 0, not blocked, empty name.
                    val rawNumber = obj.readString("phoneNumber") ?: continue
                    if (rawNumber.isBlank()) continue

                    val ts       = obj.readLong("timestamp") ?: 0L
                    val blocked  = obj.readBoolean("wasBlocked") ?: false
                    val nameProv = obj.readString("contactName") ?: ""
                    // When autoSmsScheduled is absent, a non-blank snapshot counts as scheduled: a
                    // stored snapshot "Call you later" without the flag loads with
                    // autoSmsScheduled = true.
                    val msgSnap  = obj.readString("messageSnapshot") // ggf. Auto-SMS-Text, optional

                    // Optionale Persistenz der Auto-SMS-Felder berücksichtigen
                    val autoScheduledProv = obj.readBoolean("autoSmsScheduled") ?: !msgSnap.isNullOrBlank()
                    val autoSentProv      = obj.readBoolean("autoSmsSent") ?: false
                    // Stays null when the entry has no send time.
                    val autoSentAtProv    = obj.readLong("autoSmsSentAt")

                    // Kanonische Nummer + Name nachziehen
                    val canonical = PhoneNumbers.toE164(appContext, rawNumber) ?: rawNumber
                    // A stored name wins; otherwise contacts are searched by the canonical number,
                    // then by the raw one, which means one contacts query or more for each unnamed
                    // entry during init.
                    val finalName = when {
                        nameProv.isNotBlank() -> nameProv
                        else -> lookupContactName(canonical)
                            ?: lookupContactName(rawNumber)
                            ?: ""
                    }

                    out.add(
                        MissedCall(
                            phoneNumber = canonical,
                            timestamp = ts,
                            wasBlocked = blocked,
                            contactName = finalName,
                            messageSnapshot = msgSnap,
                            autoSmsScheduled = autoScheduledProv,
                            autoSmsSent = autoSentProv,
                            autoSmsSentAt = autoSentAtProv
                        )
                    )
                }
                out
            }
        } catch (e: Exception) {
            // Any exception while parsing discards all entries, not just the bad one.
            emptyList()
        }

        synchronized(lock) {
            _missedCalls.clear()
            _missedCalls.addAll(loaded)
            // trimToLimit takes no lock itself, so it must be called with `lock` held, as here.
            trimToLimit()
        }
    }

    @JvmStatic fun saveToPrefs() {
        // A no-op before init; apply writes in the background, and each later save replaces the
        // stored array with its own snapshot.
        if (!initialized) return
        // Copy under the lock so Gson serialisation runs without holding it.
        val snapshot: List<MissedCall> = synchronized(lock) { _missedCalls.toList() }
        val json = gson.toJson(snapshot)
        prefs.edit().putString(KEY_LIST, json).apply()
    }

    /**
     * Sorts by timestamp ascending and keeps the last LIMIT entries, the newest: with 503 entries,
     * indices 3 to 502 stay and the three oldest go. Order is only changed when trimming happens.
     */
    fun trimToLimit() {
        if (_missedCalls.size <= LIMIT) return
        if (_missedCalls.size > 1) {
            _missedCalls.sortWith(
                compareBy<MissedCall> { it.timestamp }
            )
        }
        val size = _missedCalls.size
        val newList = if (LIMIT >= size) {
            _missedCalls.toList()
        } else {
            val arr = ArrayList<MissedCall>(LIMIT)
            for (i in (size - LIMIT) until size) {
                arr.add(_missedCalls[i])
            }
            arr
        }
        _missedCalls.clear()
        _missedCalls.addAll(newList)
    }

    // Leert die Liste: alle Einträge (includeUnblocked) oder nur die blockierten
    fun clearCallLog(includeUnblocked: Boolean) {
        // Throws IllegalStateException if init has not run.
        ensureInitialized()
        synchronized(lock) {
            // With false, only blocked entries are removed and unblocked ones stay.
            if (includeUnblocked) _missedCalls.clear() else _missedCalls.removeAll { it.wasBlocked }
        }
        saveToPrefs()
    }

    // —— Auto-SMS Marker ——

    fun markAutoSmsSent(rawNumber: String, plainText: String, sentAtMs: Long): Boolean {
        ensureInitialized()

        // Stored numbers are canonical, so the incoming number must be converted the same way to
        // match.
        val canonicalNumber = PhoneNumbers.toE164(appContext, rawNumber) ?: rawNumber
        val JUST_AFTER_MS = 5 * 60 * 1000L

        val updated = synchronized(lock) {
            var targetIndex = -1
            // Walks backwards from the end, so the matching entry nearest the end of the list
            // wins.
            val iter = _missedCalls.listIterator(_missedCalls.size)

            while (iter.hasPrevious()) {
                val mc = iter.previous()
                if (!mc.wasBlocked) continue
                if (mc.phoneNumber != canonicalNumber) continue
                if (mc.autoSmsSent) continue

                // The SMS must come 0 to 300000 ms after the call, both ends included: a call at
                // 1000 and an SMS at 301000 give a diff of 300000 and match, while an SMS before
                // the call gives a negative diff and is skipped.
                val diff = sentAtMs - mc.timestamp
                val withinWindow =
                    diff in 0L..JUST_AFTER_MS

                if (withinWindow) {
                    // After previous(), nextIndex() is the index of the element just returned.
                    targetIndex = iter.nextIndex()
                    break
                }
            }

            if (targetIndex != -1) {
                val old = _missedCalls[targetIndex]

                // An existing snapshot is kept; plainText only fills a missing one.
                val snapshot = old.messageSnapshot ?: plainText
                val updatedRow = old.copy(
                    messageSnapshot = snapshot,
                    autoSmsScheduled = old.autoSmsScheduled || snapshot.isNotBlank(),
                    autoSmsSent = true,
                    autoSmsSentAt = sentAtMs
                )
                _missedCalls[targetIndex] = updatedRow
                true
            } else {
                false
            }
        }

        // Persists only when a row changed; the return value tells the caller whether a matching
        // call was found.
        if (updated) {
            saveToPrefs()
        }
        return updated
    }

    // —— JSON-Helper ——
    private fun JsonObject.readString(key: String): String? =
        if (has(key) && !get(key).isJsonNull)
            /**
             * Returns null when the key is absent, JSON null, or not readable as a string, such as
             * an object or array.
             */
            runCatching { get(key).asString }.getOrNull()
        else
            null

    private fun JsonObject.readLong(key: String): Long? =
        if (has(key) && !get(key).isJsonNull)
            /**
             * Accepts numbers and numeric strings; "abc" throws NumberFormatException, and
             * runCatching turns that into null.
             */
            runCatching {
                when {
                    get(key).asJsonPrimitive.isNumber -> get(key).asLong
                    get(key).asJsonPrimitive.isString -> get(key).asString.toLong()
                    else -> null
                }
            }.getOrNull()
        else
            null

    private fun JsonObject.readBoolean(key: String): Boolean? =
        if (has(key) && !get(key).isJsonNull)
            /**
             * Any string other than "true" in any case gives false; a number gives true when
             * non-zero, e.g. 2 gives true; other kinds give null.
             */
            runCatching {
                when {
                    get(key).asJsonPrimitive.isBoolean -> get(key).asBoolean
                    get(key).asJsonPrimitive.isString  -> get(key).asString.equals("true", ignoreCase = true)
                    get(key).asJsonPrimitive.isNumber  -> get(key).asInt != 0
                    else -> null
                }
            }.getOrNull()
        else
            null
}
