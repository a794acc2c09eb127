/*
 * Keeps an in-memory list of call log entries restored from a JSON string in shared preferences.
 * initialize must run before the entries are used. It sets the context and preferences, preloads
 * contacts, and loads entries once, using double-checked locking on the volatile flag. Loading
 * enriches each entry with a normalized number and a display name, sorts the list newest first and
 * keeps at most 500 entries.
 */
package com.zenrorio.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenrorio.model.CallLogEntry
import com.zenrorio.util.PhoneNumbers
import java.lang.reflect.Type

object CallLogCache {
    @Volatile
    var initialized = false
    lateinit var prefs: SharedPreferences
    lateinit var appContext: Context
    val gson = Gson()
    val lock = Any()
    val entries = ArrayList<CallLogEntry>()

    // Ergänzt normalisierte Nummer und Anzeigenamen eines Eintrags
    internal fun enrichEntry(entry: CallLogEntry, ctx: Context): CallLogEntry {
        val normalized: String? = try {
            // Falls back to the raw number when conversion returns null or throws. A null phone
            // stays null.
            entry.phone?.let { PhoneNumbers.toE164(ctx, it) } ?: entry.phone
        } catch (t: Throwable) {
            entry.phone
        }

        val name = entry.name
        val displayName: String = if (name != null && !name.isBlank()) {
            name
        } else {
            try {
                // The normalized number is looked up first, then the raw one. If neither resolves,
                // the display name is the empty string.
                val contactDisplay = normalized?.let { ContactStatusManager.lookupName(it) }
                val cachedDisplay = entry.phone?.let { ContactStatusManager.lookupName(it) }
                contactDisplay ?: cachedDisplay ?: ""
            } catch (t: Throwable) {
                ""
            }
        }

        // Returns the same instance when nothing changed. A null name with an empty lookup result
        // counts as unchanged.
        if (normalized == entry.phone && displayName == (entry.name ?: "")) {
            return entry
        }
        return entry.copy(name = displayName, phone = normalized)
    }

    fun initialize(ctx: Context) {
        if (initialized) return
        synchronized(this) {
            // The second check stops two threads that both passed the first check from loading
            // twice.
            if (initialized) return
            val applicationContext = ctx.applicationContext
            appContext = applicationContext
            prefs = applicationContext.getSharedPreferences("call_log_prefs", Context.MODE_PRIVATE)
            try {
                ContactStatusManager.init(appContext)
            } catch (t: Throwable) {
                // Fehler beim Vorladen der Kontakte ignorieren
            }
            loadEntries()
            // The flag is written last, so another thread sees true only after prefs, appContext
            // and entries are set.
            initialized = true
        }
    }

    private fun loadEntries() {
        val json = prefs.getString("call_logs", null)
        if (json.isNullOrEmpty()) return
        try {
            val type: Type = object : TypeToken<List<CallLogEntry>>() {}.type
            val listCallLog: List<CallLogEntry> = gson.fromJson(json, type)
            synchronized(lock) {
                entries.clear()
                for (entry in listCallLog) {
                    entries.add(enrichEntry(entry, appContext))
                }
                entries.sortByDescending { it.timestamp }
                if (entries.size > 500) {
                    // For example, with 520 entries, indices 500..519 are cleared and the 500
                    // newest remain.
                    entries.subList(500, entries.size).clear()
                }
            }
        } catch (e: Exception) {
            // Malformed JSON leaves the cache empty.
            synchronized(lock) {
                entries.clear()
            }
        }
    }
}
