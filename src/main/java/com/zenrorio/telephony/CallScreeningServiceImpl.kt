/*
 * Screens incoming calls for the Android telecom framework and decides for each one whether it
 * rings normally, rings silently, or is rejected. onScreenCall normalizes the caller's number to
 * E.164 and looks up the contact's status. It then checks, in this order, global unavailability,
 * the optional spam score, and the per-contact, private and foreign rules. Every rejection first
 * runs addBlockedEntryAndNotify, which writes CallLogCache and MissedCallRepository, raises the
 * blocked counter and posts a notification. scheduleSmsSend may then queue an SMS auto-reply with
 * WorkManager. The companion's last-blocked key and time are shared across calls so that a repeat
 * within ten seconds is dropped.
 */
package com.zenrorio.telephony

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.zenrorio.R
import com.zenrorio.model.CallLogEntry
import com.zenrorio.model.Contact
import com.zenrorio.model.MissedCall
import com.zenrorio.repository.CallLogCache
import com.zenrorio.repository.ContactStatusManager
import com.zenrorio.repository.MissedCallRepository
import com.zenrorio.ui.MissedCallsActivity
import app.field.AppStores
import app.util.AppLogger
import com.zenrorio.util.AppSettings
import com.zenrorio.util.CallsBadge
import com.zenrorio.util.PhoneNumbers
import java.util.concurrent.TimeUnit

class CallScreeningServiceImpl : CallScreeningService() {

    companion object {
        /**
         * A message equal to this marks "never reply by SMS". resolveEffectiveMessage compares it
         * after trimming and ignoring case, while scheduleSmsSend drops only an exact match.
         */
        private const val NO_SMS_SENTINEL = "NO_SMS"
        /**
         * Only the spam settings are read from this file; every other setting comes from the
         * "settings" file.
         */
        private const val PREFS_NAME = "notthere_settings"
        /**
         * The window is exclusive: a block of the same key 9 999 ms after the last recorded one is
         * skipped, and one at 10 000 ms is recorded.
         */
        private const val DUP_WINDOW_MS = 10_000L

        // Spam-Erkennung (optional)
        private const val KEY_SPAM_MODE = "pref_spam_mode"              // String: "off" | "silence" | "block"
        /**
         * getSpamThreshold defaults to 0.85 and clamps to 0..1.
         */
        private const val KEY_SPAM_THRESHOLD = "pref_spam_threshold"    // Float 0..1
        /**
         * Defaults to true, so known contacts are exempt from spam scoring unless turned off.
         */
        private const val KEY_SPAM_RESPECT_CONTACTS = "pref_spam_respect_contacts" // Boolean

        /**
         * This state lives in the companion, so every service instance in the process shares it.
         * Because lastBlockedTime starts at 0, the first block never counts as a duplicate.
         */
        private var lastBlockedKey: String? = null
        private var lastBlockedTime: Long = 0L
    }

    /**
     * Erzeugt einen Blocked-Eintrag (CallLog + MissedCall-Speicher), erhöht den allgemeinen
     * Zähler (count_blocked) um 1 und zeigt eine Notification mit
     * Gesamt-/Blocked-Zahl.
     */
    private fun addBlockedEntryAndNotify(
        numberKey: String?,
        phone: String,
        contactName: String,
        message: String
    ) {
        val now = System.currentTimeMillis()
        // The E.164 key is preferred. Hidden callers have no key and all get the same placeholder
        // display string, so two hidden calls within ten seconds collapse into one entry.
        val keyForDedup = numberKey ?: phone
        val deltaMs = now - lastBlockedTime
        val withinWindow = deltaMs < DUP_WINDOW_MS
        val isDuplicate = (lastBlockedKey == keyForDedup) && withinWindow

        Log.d("CallScreening", "⏱️ DupeCheck key=$keyForDedup Δ=${deltaMs}ms window=$DUP_WINDOW_MS duplicate=$isDuplicate")

        // A skipped duplicate changes no store, counter or notification, and does not move the
        // window forward.
        if (isDuplicate) {
            AppLogger.appendLine(applicationContext, "Missed/Blocked SKIPPED (duplicate): phone=$phone")
            return
        }

        // 1) Eintrag in CallLog
        val entry = CallLogEntry(
            if (contactName.isBlank()) getString(R.string.unknown_contact_name) else contactName,
            phone,
            now,
            message
        )
        // onScreenCall calls CallLogCache.initialize before anything is recorded; without that,
        // this throws out of the screening service.
        if (!CallLogCache.initialized) {
            throw IllegalStateException("CallLogRepository.init(context) nicht aufgerufen")
        }
        val added = CallLogCache.enrichEntry(entry, CallLogCache.appContext)
        // Newest entries go to index 0. With 501 entries, subList(500, 501) is cleared, which
        // drops only the oldest one.
        synchronized(CallLogCache.lock) {
            CallLogCache.entries.add(0, added)
            // auf die neuesten 500 Einträge begrenzen
            if (CallLogCache.entries.size > 500) {
                CallLogCache.entries.subList(500, CallLogCache.entries.size).clear()
            }
        }
        if (CallLogCache.initialized) {
            // The list is serialized under the lock so the JSON is a consistent snapshot; apply()
            // writes it asynchronously.
            val json = synchronized(CallLogCache.lock) { CallLogCache.gson.toJson(CallLogCache.entries) }
            CallLogCache.prefs.edit().putString("call_logs", json).apply()
        }

        // 2) MissedCall speichern (für Missed-Liste)
        val e164For = numberKey ?: phone
        val nameHint = entry.name

        MissedCallRepository.ensureInitialized()
        // toE164 may return null, in which case the unnormalized key is stored.
        val normalizedPhone = PhoneNumbers.toE164(MissedCallRepository.appContext, e164For) ?: e164For
        // Name order: the entry's name, then a contact lookup by normalized number, then by raw
        // key, then the number itself.
        val finalName = if (!nameHint.isNullOrBlank()) {
            nameHint
        } else {
            (MissedCallRepository.lookupContactName(normalizedPhone)
                ?: MissedCallRepository.lookupContactName(e164For)
                ?: normalizedPhone)
        }

        // This message is taken from stored contact data, not from the message parameter. It is
        // the contact's own non-blank text when the contact wants SMS, otherwise the global
        // message if global_sms_enabled (default true) is set. Any exception yields null.
        val perContactMessage: String? = try {
            if (normalizedPhone.isBlank()) null else {
                val contact = ContactStatusManager.getContactInfo(normalizedPhone)
                if (contact != null && contact.wantsSms) {
                    contact.customMessage?.takeIf { it.isNotBlank() }
                        ?: ContactStatusManager.appContext?.let { ctx ->
                            val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                            val enabled = prefs.getBoolean("global_sms_enabled", true)
                            if (enabled) prefs.getString("global_custom_message", null) else null
                        }
                } else null
            }
        } catch (_: Throwable) { null }

        val record = MissedCall(
            normalizedPhone,
            now,
            true,
            finalName,
            perContactMessage,
            !perContactMessage.isNullOrBlank(),
            false,
            null
        )
        // The add and the trim share one lock so the list never exceeds the limit where other code
        // can see it; saving runs after the lock is released.
        synchronized(MissedCallRepository.lock) {
            MissedCallRepository.missedCalls.add(record)
            MissedCallRepository.trimToLimit()
        }
        MissedCallRepository.saveToPrefs()

        // The dedup state is updated only after both stores are written, so a throw earlier leaves
        // the window unchanged.
        lastBlockedKey = keyForDedup
        lastBlockedTime = now

        // 3) Allgemeinen Blocked-Zähler hochzählen
        AppSettings.updateBadgeCount(applicationContext, "count_blocked", 1, false)
        Log.d("CallScreening", "🔢 Zähler erhöht über BadgeManager: ${AppSettings.getBadgeTotal(applicationContext)}")

        // 4) Zähler lesen & Badge aktualisieren
        val blocked = AppSettings.getBlockedCount(applicationContext)
        val total   = AppSettings.getBadgeTotal(applicationContext)
        CallsBadge.createChannel(applicationContext)

        // 5) Notification anzeigen (öffnet MissedCallsActivity)
        val openIntent = Intent(applicationContext, MissedCallsActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent; FLAG_IMMUTABLE is required on Android 12 and later.
        val contentPI = PendingIntent.getActivity(
            applicationContext,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val appName = applicationContext.getString(R.string.app_name)
        val contentText = applicationContext.getString(
            if (blocked == 1) R.string.one_blocked_call else R.string.n_blocked_calls,
            blocked
        )

        // setNumber carries the overall badge total, while the text shows only the blocked count.
        // setOnlyAlertOnce keeps re-posts under the same id silent once the notification is
        // showing.
        val notification = NotificationCompat.Builder(applicationContext, "notthere_calls")
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(appName)
            .setContentText(contentText)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setOngoing(false)
            .setShowWhen(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentPI)
            .setNumber(total)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .build()

        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed id replaces the previous notification instead of stacking a new one per call.
        nm.notify(CallsBadge.CALLS_NOTIFICATION_ID, notification)
        CallsBadge.setBadgeCount(applicationContext, total)

        // 6) In-App-Dashboard/Tab refresh
        applicationContext.sendBroadcast(
            Intent("com.zenrorio.BADGE_UPDATE").setPackage(applicationContext.packageName)
        )

        // dup is always false here, because duplicates returned earlier.
        AppLogger.appendLine(
            applicationContext,
            "Missed/Blocked saved: name=${entry.name} phone=${entry.phone} msg=$message dup=$isDuplicate"
        )
    }

    /**
     * Each incoming call gets exactly one respondToCall, either here or in respondToCallCompat.
     * Outgoing calls return without a response.
     */
    override fun onScreenCall(details: Call.Details) {
        // Nur eingehende Anrufe verarbeiten
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) {
            AppLogger.appendLine(this, "CallScreening: ignored outgoing call")
            return
        }

        // Anruf-Zeitstempel robust ermitteln
        val callTs = getCallTimestamp(details)

        // === A) Basis-Infos
        val rawNumberFull = details.handle?.schemeSpecificPart ?: ""
        // Callers count as hidden if their presentation is restricted, payphone or unknown, or if
        // the handle is blank. Hidden callers are never scored for spam and never get an SMS.
        val presentation  = details.handlePresentation
        val isPrivateOrHidden = (
                presentation == TelecomManager.PRESENTATION_RESTRICTED ||
                        presentation == TelecomManager.PRESENTATION_PAYPHONE   ||
                        presentation == TelecomManager.PRESENTATION_UNKNOWN    ||
                        rawNumberFull.isBlank()
                )

        // === B) Settings & Repos vorbereiten
        val prefs = applicationContext.getSharedPreferences("settings", MODE_PRIVATE)
        val blockForeign    = AppSettings.isBlockForeignEnabled(applicationContext)
        val blockPrivate    = AppSettings.isBlockPrivateEnabled(applicationContext)
        val globalSmsEnabled= AppSettings.isGlobalSmsEnabled(applicationContext)
        val globalMessage   = prefs.getString("global_custom_message", null)
        val globalNotAvail  = AppSettings.isAllContactsUnavailable(applicationContext)

        // Both default to false and apply to every rejecting response below.
        val skipLog  = prefs.getBoolean("skip_call_log_on_block", false)
        val skipMiss = prefs.getBoolean("skip_missed_notification_on_block", false)

        // All three repositories must be ready before the lookups below and before
        // addBlockedEntryAndNotify.
        ContactStatusManager.init(applicationContext)
        CallLogCache.initialize(applicationContext)
        MissedCallRepository.init(applicationContext)

        // === C) Anzeige-Nummer/Name
        val inE164 = if (isPrivateOrHidden) null
        else PhoneNumbers.toE164(applicationContext, rawNumberFull)

        val displayNumber: String = when {
            isPrivateOrHidden -> getString(R.string.unknown_number_display)
            rawNumberFull.isBlank() -> inE164 ?: ""
            else -> rawNumberFull
        }

        // === D) Lookups für Kontakt-Policy/-Nachricht
        val lookupPhone = inE164 ?: rawNumberFull  // nicht-null für Lookups

        val contactInfo = ContactStatusManager.getContactInfo(lookupPhone)

        // Primärer Anzeigename, Fallbacks …
        val displayName = when {
            !contactInfo?.name.isNullOrBlank() -> contactInfo?.name
            isPrivateOrHidden                  -> contactInfo?.name // null erlaubt
            else -> ContactStatusManager.getDisplayName(applicationContext, lookupPhone)
        }

        // Fallback-Contact bauen, falls nicht gefunden
        val contactSafe: Contact = contactInfo ?: Contact(
            displayName ?: getString(R.string.unknown_contact_name),
            inE164 ?: "",                      // number
            null,
            null,
            if (globalSmsEnabled) globalMessage else NO_SMS_SENTINEL,
            globalNotAvail,
            null,
            globalSmsEnabled
        )

        // Globale Nichterreichbarkeit: jeden Anruf blockieren
        if (globalNotAvail) {
            val number = inE164 ?: contactSafe.phone
            // A contact message wins over the global one; the sentinel suppresses both.
            val resolved = resolveEffectiveMessage(
                contactMsg  = contactSafe.customMessage,
                globalMsg   = if (globalSmsEnabled) globalMessage else null
            )

            // The entry records the resolved text even when no SMS follows, for example for a
            // hidden caller.
            addBlockedEntryAndNotify(
                numberKey = inE164,
                phone     = displayNumber,
                contactName = contactSafe.name,
                message = resolved ?: "-"
            )

            respondToCall(details, CallResponse.Builder()
                .setDisallowCall(true)
                .setRejectCall(true)
                .setSkipCallLog(skipLog)
                .setSkipNotification(skipMiss)
                .setSilenceCall(true)
                .build())

            val eligible = isSmsEligible(number)
            // The SMS needs a visible caller, a non-blank message and number, and a number that
            // passes isSmsEligible. resolved!! holds because shouldSendSms implies resolved is not
            // blank.
            val shouldSendSms = !isPrivateOrHidden && !resolved.isNullOrBlank() && number.isNotBlank() && eligible

            if (shouldSendSms) {
                scheduleSmsSend(number, resolved!!, callTs)
            }

            AppLogger.appendLine(
                applicationContext,
                "CallScreening: BLOCKED (global) number=$displayNumber name=${contactSafe.name} sms=${!resolved.isNullOrBlank()}"
            )
            return
        }

        // === E) Spam/Unerwünscht (optional) — vor Nummernregeln prüfen
        if (!isPrivateOrHidden) {
            val mode = getSpamMode(applicationContext)
            if (mode != SpamMode.OFF) {
                val region    = resolveRegion(applicationContext)
                val foreign   = inE164?.let { isForeignNumber(it, applicationContext) } ?: false
                val respectContacts = getSpamRespectContacts(applicationContext)
                val threshold = getSpamThreshold(applicationContext)
                // Membership is checked with getContact here, while the policy uses
                // getContactInfo.
                val isContact = (ContactStatusManager.getContact(lookupPhone) != null) // bekannte Kontakte nicht blocken (optional)

                // If normalization failed, the raw number is scored instead.
                val decision = spamScoreAndDecide(
                    ctx       = applicationContext,
                    rawE164   = inE164 ?: rawNumberFull,
                    region    = region,
                    foreign   = foreign,
                    isContact = isContact,
                    respectContacts = respectContacts,
                    mode      = mode,
                    threshold = threshold
                )

                when (decision.action) {
                    // A spam block is recorded with "-" and never triggers an SMS.
                    SpamMode.BLOCK -> {
                        addBlockedEntryAndNotify(
                            numberKey = inE164,
                            phone     = displayNumber,
                            contactName = contactSafe.name,
                            message = "-"
                        )
                        respondToCall(details, CallResponse.Builder()
                            .setDisallowCall(true)
                            .setRejectCall(true)
                            .setSkipCallLog(skipLog)
                            .setSkipNotification(skipMiss)
                            .setSilenceCall(true) // zusätzlich auf stumm
                            .build())
                        AppLogger.appendLine(
                            applicationContext,
                            "CallScreening: BLOCKED (spam) number=$displayNumber reason=${decision.reason}"
                        )
                        return
                    }
                    // The call still rings, but muted. It is not recorded and no counter changes.
                    SpamMode.SILENCE -> {
                        respondToCall(details, CallResponse.Builder()
                            .setDisallowCall(false)
                            .setSilenceCall(true)
                            .build())
                        AppLogger.appendLine(
                            applicationContext,
                            "CallScreening: SILENCED (spam) number=$displayNumber reason=${decision.reason}"
                        )
                        return
                    }
                    // OFF means the score stayed below the threshold or the contact was exempt, so
                    // the normal policy decides.
                    SpamMode.OFF -> { /* durchfallen */ }
                }
            }
        }

        // === F) Policy anwenden
        val foreign   = inE164?.let { isForeignNumber(it, applicationContext) } ?: false
        val resolvedMessage = resolveEffectiveMessage(
            contactMsg  = contactSafe.customMessage,
            globalMsg   = if (globalSmsEnabled) globalMessage else null
        )

        // A call is blocked if any one rule holds. A hidden caller with blockPrivate on is blocked
        // but gets no SMS. A number whose region differs from the device's is blocked when
        // blockForeign is on.
        val shouldBlock = contactSafe.isTemporarilyUnavailable() || (isPrivateOrHidden && blockPrivate) || (foreign && blockForeign)
        // Falls back to the contact's stored number, which is "" for an unknown hidden caller.
        val targetPhone = inE164 ?: contactSafe.phone
        val shouldSendSms = shouldBlock && !isPrivateOrHidden && !resolvedMessage.isNullOrBlank() && targetPhone.isNotBlank() && isSmsEligible(targetPhone)

        respondToCallCompat(
            details = details,
            shouldBlock = shouldBlock,
            messageForSms = if (shouldSendSms) resolvedMessage else null,
            numberKey = inE164,
            displayNumber = displayNumber,
            contact = contactSafe,
            skipLog = skipLog,
            skipMiss = skipMiss,
            targetPhone = targetPhone,
            callTimestamp = callTs
        )
    }

    /** Prüft, ob das Gerät Telefonie unterstützt und SMS senden kann. */
    private fun deviceCanSendSms(): Boolean {
        // Any exception, including a missing service, counts as unable to send.
        return try {
            val pm = applicationContext.packageManager
            if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) return false
            val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            tm.isSmsCapable
        } catch (_: Throwable) {
            false
        }
    }

    /** Liefert Anruf-Zeit in ms (neue API inkl. Fallback) */
    private fun getCallTimestamp(details: Call.Details): Long {
        // If reading the creation time throws, the current time is used instead.
        return try {
            details.creationTimeMillis
        } catch (_: Throwable) {
            System.currentTimeMillis()
        }
    }

    /**
     * Doubles as the outcome of spamScoreAndDecide, where OFF means let the call through.
     */
    enum class SpamMode { OFF, SILENCE, BLOCK }

    /**
     * score is clamped to 0..1; reason is only logged.
     */
    private data class SpamScore(val action: SpamMode, val score: Double, val reason: String)

    /**
     * The region is the SIM country, then the network country, then the default locale, then "US".
     * It is uppercased because it serves as the default region for parsing.
     */
    private fun resolveRegion(ctx: Context): String {
        val tm = ctx.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        val sim = tm.simCountryIso?.takeIf { it.isNotBlank() }?.uppercase()
        val net = tm.networkCountryIso?.takeIf { it.isNotBlank() }?.uppercase()
        val loc = java.util.Locale.getDefault().country?.takeIf { it.isNotBlank() }?.uppercase()
        return sim ?: net ?: loc ?: "US"
    }

    /**
     * Compares the number's region with the device region, for example a "DE" number on a "FR"
     * device is foreign. A parse failure counts as not foreign.
     */
    private fun isForeignNumber(e164Normalized: String, ctx: Context): Boolean {
        return try {
            val util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance()
            val reg = resolveRegion(ctx)
            val num = util.parse(e164Normalized, reg)
            val numberRegion = util.getRegionCodeForNumber(num).uppercase()
            numberRegion != reg
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns null instead of throwing when the number cannot be parsed.
     */
    private fun getPhoneNumberType(ctx: Context, phone: String): PhoneNumberUtil.PhoneNumberType? {
        return try {
            val util = PhoneNumberUtil.getInstance()
            util.getNumberType(util.parse(phone, resolveRegion(ctx)))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * True for premium-rate, toll-free, shared-cost and UAN numbers; false when parsing fails.
     */
    private fun isServiceNumber(phone: String): Boolean {
        return try {
            val util = PhoneNumberUtil.getInstance()
            when (util.getNumberType(util.parse(phone, resolveRegion(applicationContext)))) {
                PhoneNumberUtil.PhoneNumberType.PREMIUM_RATE,
                PhoneNumberUtil.PhoneNumberType.TOLL_FREE,
                PhoneNumberUtil.PhoneNumberType.SHARED_COST,
                PhoneNumberUtil.PhoneNumberType.UAN -> true
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Service numbers are refused and mobile numbers are accepted. Any other type, including fixed
     * line, VOIP and a null from a failed parse, needs a leading "+" and at least 8 digits, so
     * "+4930123456" passes and "030123" fails. The catch applies the same rule.
     */
    private fun isSmsEligible(phone: String): Boolean {
        if (phone.isBlank()) return false
        try {
            val type = getPhoneNumberType(applicationContext, phone)
            when (type) {
                PhoneNumberUtil.PhoneNumberType.PREMIUM_RATE,
                PhoneNumberUtil.PhoneNumberType.TOLL_FREE,
                PhoneNumberUtil.PhoneNumberType.SHARED_COST,
                PhoneNumberUtil.PhoneNumberType.UAN -> return false
                PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE,
                PhoneNumberUtil.PhoneNumberType.MOBILE -> { /* ok */ }
                else -> {
                    if (!phone.startsWith("+")) return false
                    val digits = phone.filter { it.isDigit() }
                    if (digits.length < 8) return false
                }
            }
        } catch (_: Exception) {
            if (!phone.startsWith("+")) return false
            val digits = phone.filter { it.isDigit() }
            return digits.length >= 8
        }
        return true
    }

    /** Bestimmt denn effektiven Nachrichtentext unter Berücksichtigung der Sperre (“NO_SMS”). */
    private fun resolveEffectiveMessage(contactMsg: String?, globalMsg: String?): String? {
        val contactText = contactMsg?.trim()
        val globalText = globalMsg?.trim()
        return when {
            contactText.equals(NO_SMS_SENTINEL, ignoreCase = true) -> null
            !contactText.isNullOrEmpty() -> contactText
            !globalText.isNullOrEmpty() -> globalText
            else -> null
        }
    }

    /**
     * targetPhone is optional. When it is null or blank, the SMS goes to contact.phone.
     */
    private fun respondToCallCompat(
        details: Call.Details,
        shouldBlock: Boolean,
        messageForSms: String?,
        numberKey: String?,
        displayNumber: String,
        contact: Contact,
        skipLog: Boolean,
        skipMiss: Boolean,
        targetPhone: String? = null,
        callTimestamp: Long,
    ) {
        // The call is recorded before it is rejected, and the SMS is queued afterwards.
        if (shouldBlock) {
            addBlockedEntryAndNotify(
                numberKey  = numberKey,
                phone      = displayNumber,
                contactName= contact.name,
                message    = messageForSms ?: "-"
            )

            respondToCall(details, CallResponse.Builder()
                .setDisallowCall(true)
                .setRejectCall(true)
                .setSkipCallLog(skipLog)
                .setSkipNotification(skipMiss)
                .setSilenceCall(true)
                .build())

            // WorkManager direkt: bevorzuge explizites targetPhone, sonst contact.phone
            val target = targetPhone?.takeIf { it.isNotBlank() } ?: contact.phone
            if (!messageForSms.isNullOrBlank() && target.isNotBlank()) {
                scheduleSmsSend(target, messageForSms, callTimestamp)
            }

            AppLogger.appendLine(
                applicationContext,
                "CallScreening: BLOCKED number=$displayNumber name=${contact.name} sms=${!messageForSms.isNullOrBlank()}"
            )

        } else {
            // Allowed calls change no store and no counter.
            respondToCall(details, CallResponse.Builder()
                .setDisallowCall(false)
                .build())
            Log.d("CallScreening", "Call allowed, not incrementing counter.")
            AppLogger.appendLine(
                applicationContext,
                "CallScreening: ALLOWED number=$displayNumber name=${contact.name}"
            )
        }
    }

    /** Enqueue SMS über WorkManager; die Zielnummer wird vorher zu E.164 normalisiert. */
    private fun scheduleSmsSend(targetPhoneHint: String, message: String, callTsFromCall: Long) {

        // Scheduling stops at once if the device cannot send SMS.
        if (!this.deviceCanSendSms()) {
            AppLogger.appendLine(applicationContext, "SmsWorker: SKIPPED (no telephony)")
            return
        }

        run dispatch@{
            // Only an exact, case-sensitive match with the sentinel is caught here; callers have
            // already turned other spellings into null.
            if (message == NO_SMS_SENTINEL || targetPhoneHint.isBlank() || message.isBlank()) {
                return@dispatch
            }

            val ctx = applicationContext.applicationContext
            AppStores.init(ctx)

            // Telefonie-/SMS-Fähigkeit erneut prüfen
            try {
                // Telephony and SMS capability are checked a second time inside the dispatch
                // block. Any failure ends the dispatch without enqueueing work.
                if (!ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) return@dispatch
                if (!ctx.getSystemService(TelephonyManager::class.java)!!.isSmsCapable) return@dispatch
            } catch (_: Throwable) {
                return@dispatch
            }

            // Nummer zu E.164 normalisieren
            val effectiveNormalized = PhoneNumbers.toE164(ctx, targetPhoneHint)
            if (effectiveNormalized == null || effectiveNormalized.isBlank()) {
                return@dispatch
            }

            // A zero or negative call time is replaced by the current time, which also becomes
            // part of the work name.
            val tsToUse = if (callTsFromCall > 0L) callTsFromCall else System.currentTimeMillis()

            val input = Data.Builder()
                .putString("phone", effectiveNormalized)
                .putString("message", message)
                .putLong("callTs", tsToUse)
                .build()

            // If the expedited quota is used up, the work runs as regular work. Retries back off
            // exponentially, starting at 30 seconds.
            val request = OneTimeWorkRequestBuilder<SmsWorker>()
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(input)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("sms_dispatch")
                .build()

            // Characters other than letters, digits and "+" become "_", so "+49 151" gives
            // "+49_151". With KEEP, a second request for the same number and call time is ignored.
            // For example, "sms_+4915112345678_1234" is queued only once per call.
            val base = effectiveNormalized.replace(Regex("[^A-Za-z0-9+]+"), "_")
            val uniqueName = "sms_${base}_${tsToUse}"

            // Enqueue failures are swallowed.
            try {
                WorkManager.getInstance(ctx).enqueueUniqueWork(
                    uniqueName,
                    ExistingWorkPolicy.KEEP,
                    request
                )
            } catch (_: Throwable) {
            }
        }

        // This line is logged whether or not the dispatch block queued any work.
        AppLogger.appendLine(applicationContext, "SmsWorker: DISPATCH phone=$targetPhoneHint ts=$callTsFromCall")
    }

    // ===== Spam / Unerwünschte Nummern (optional) =====

    private fun getSpamMode(ctx: Context): SpamMode {
        // Any error reading the preference falls back to OFF.
        return try {
            val stored = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(KEY_SPAM_MODE, "off")?.lowercase()
            when (stored) {
                "block" -> SpamMode.BLOCK
                "silence" -> SpamMode.SILENCE
                else -> SpamMode.OFF
            }
        } catch (_: Throwable) { SpamMode.OFF }
    }

    private fun getSpamThreshold(ctx: Context): Double {
        return try {
            val stored = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getFloat(KEY_SPAM_THRESHOLD, 0.85f)
            stored.toString().toDouble().coerceIn(0.0, 1.0)
        } catch (_: Throwable) { 0.85 }
    }

    private fun getSpamRespectContacts(ctx: Context): Boolean {
        return try {
            ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getBoolean(KEY_SPAM_RESPECT_CONTACTS, true)
        } catch (_: Throwable) { true }
    }

    /**
     * Adds fixed weights for each sign and compares the sum with the threshold. For example, an
     * invalid "11111" scores 0.55 for invalid, plus 0.25 for low variety, plus 0.15 for length,
     * which is 0.95. With the 0.85 default, the action is the configured mode. A valid foreign
     * mobile scores only 0.10.
     */
    private fun spamScoreAndDecide(
        ctx: Context,
        rawE164: String,
        region: String,
        foreign: Boolean,
        isContact: Boolean,
        respectContacts: Boolean,
        mode: SpamMode,
        threshold: Double
    ): SpamScore {
        if (mode == SpamMode.OFF) return SpamScore(SpamMode.OFF, 0.0, "mode=off")
        // An exempt contact returns OFF before any scoring.
        if (respectContacts && isContact) return SpamScore(SpamMode.OFF, 0.0, "contact-whitelisted")

        val util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance()
        val digitsOnly = rawE164.filter { ch: Char -> ch.isDigit() }
        val digitLen = digitsOnly.length

        var score = 0.0

        // 1) libphonenumber validation & type
        var valid = false
        var type: PhoneNumberUtil.PhoneNumberType? = null
        // A parse failure leaves valid false and type null, which alone adds 0.55.
        try {
            val pn = util.parse(rawE164, region)
            val isValid = util.isValidNumber(pn)
            type = util.getNumberType(pn)
            valid = isValid
        } catch (_: Exception) { /* ignore */ }

        if (!valid) { score += 0.55 }

        when (type) {
            PhoneNumberUtil.PhoneNumberType.PREMIUM_RATE,
            PhoneNumberUtil.PhoneNumberType.TOLL_FREE,
            PhoneNumberUtil.PhoneNumberType.SHARED_COST,
            PhoneNumberUtil.PhoneNumberType.UAN -> { score += 0.20 }
            PhoneNumberUtil.PhoneNumberType.VOIP -> { score += 0.10 }
            else -> { /* nothing */ }
        }

        // 2) Offensichtliche Spoofing-Muster (heuristisch)
        // „Sehr kleine Mengen verschiedener Ziffern" bei kurzen Nummern (3–6 Stellen)
        fun lowVariety(s: String): Boolean {
            // Only 3 to 6 digits count: "1212" has two distinct digits and scores. Numbers of 7 or
            // more digits never do.
            if (s.length !in 3..6) return false
            return s.toSet().size <= 2
        }

        if (lowVariety(digitsOnly)) { score += 0.25 }
        // „Wiederholende Ziffern": mindestens 6 gleiche hintereinander
        if (Regex("(\\d)\\1{5,}").containsMatchIn(digitsOnly)) { score += 0.25 }

        // 3) Sehr kurze/lange Grenzwerte
        if (digitLen !in 7..15) { score += 0.15 }

        // 4) Ausland
        if (foreign) { score += 0.10 }

        // auf 0..1 begrenzen
        val clampedScore = score.coerceIn(0.0, 1.0)
        // The raw sum can reach 1.5 and is clamped to 1.0 first. Because the comparison is >=, a
        // threshold of 0.0 applies the mode to every scored call.
        val action = if (clampedScore >= threshold) mode else SpamMode.OFF
        val reason = "valid=$valid, type=$type, len=$digitLen, foreign=$foreign, threshold=${"%.2f".format(threshold)}"
        return SpamScore(action, clampedScore, reason)
    }

}
