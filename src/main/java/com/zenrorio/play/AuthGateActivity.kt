/*
 * Decides a user's pro and trial entitlement and stores it in shared preferences before closing
 * itself. If a Firebase user is already signed in it goes straight to proceed; otherwise it
 * launches Google sign-in, turns the returned id token into a Firebase credential in
 * onActivityResult, and then calls proceed. proceed writes default fields to users/<uid>, reads
 * that document from the server (falling back to the default source), and resolveEntitlement turns
 * it into an isPro flag and a trial end for seedLocalFlags. Every path ends in finish(), and
 * failures fall back to a local trial ending 14 days from now.
 */
package com.zenrorio.play

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.zenrorio.R
import androidx.appcompat.app.AppCompatActivity

class AuthGateActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "AuthGate"
        private const val TRIAL_DAYS = 14
        /**
         * ONE_DAY_MS is a Long, so TRIAL_DAYS * ONE_DAY_MS is computed as a Long: 14 * 86,400,000
         * = 1,209,600,000 ms, with no Int overflow.
         */
        private const val ONE_DAY_MS = 86_400_000L
        private const val PREFS_NAME = "notthere_pro"
        private const val PREF_IS_PRO = "is_pro"
        private const val PREF_TRIAL_END_MS = "trial_end_ms"

        /**
         * Seeds a trial ending 14 days from now without forcing pro, then finishes; seedLocalFlags
         * keeps any earlier stored end, so a stored trial end is not pushed later.
         */
        @JvmStatic fun fallbackToLocalTrial(activity: AuthGateActivity, ee: Exception) {
            Log.e(TAG, "Firestore fetch failed (fallback)", ee)
            val fallbackEnd = System.currentTimeMillis() + TRIAL_DAYS * ONE_DAY_MS
            activity.seedLocalFlags(trialEndMs = fallbackEnd, forcePro = false)
            activity.finish()
        }

        // Robust: Timestamp, epoch-ms (Long/Num/String) oder {_seconds}
        private fun toEpochMillis(v: Any?): Long = when (v) {
            // A result of 0 means "no usable time", and resolveEntitlement then tries the next
            // source.
            null -> 0L
            is Number -> v.toLong()
            is com.google.firebase.Timestamp -> v.toDate().time
            is String -> v.toLongOrNull() ?: 0L
            is Map<*, *> -> {
                // Only whole seconds are read, and any nanosecond part is dropped: {_seconds:
                // 1000} gives 1,000,000 ms.
                val sec = (v["_seconds"] as? Number)?.toLong()
                if (sec != null) sec * 1000 else 0L
            }
            else -> {
                // Unrecognised types also yield 0, so the caller falls through to its next
                // fallback.
                Log.w(TAG, "Unknown time type: ${v.javaClass.simpleName}")
                0L
            }
        }

        /**
         * Returns (isPro, trialEndMs), taking the first positive of trialEnd, trialStart + 14
         * days, or now + 14 days. For example, trialStart of 1,000,000 ms with no trialEnd gives
         * 1,000,000 + 1,209,600,000 = 1,210,600,000.
         */
        private fun resolveEntitlement(activity: AuthGateActivity, snap: DocumentSnapshot): Pair<Boolean, Long> {
            return if (!snap.exists()) {
                // Kein User-Dokument: starte lokalen Trial (14d ab jetzt)
                Log.i(TAG, "Kein Firestore-Dokument vorhanden \u2192 starte lokalen Trial")
                val end = System.currentTimeMillis() + TRIAL_DAYS * ONE_DAY_MS
                Pair(false, end)
            } else {
                // A missing isPro field counts as not pro.
                val isPro = snap.getBoolean("isPro") ?: false
                val rawEnd = snap.get("trialEnd")
                val rawStart = snap.get("trialStart")
                val trialEnd = toEpochMillis(rawEnd)
                // Zero covers a missing, null or unparseable trialEnd, which sends resolution on
                // to trialStart.
                if (trialEnd > 0L) {
                    Pair(isPro, trialEnd)
                } else {
                    // Fallback: start + 14d
                    val start = toEpochMillis(rawStart)
                    if (start > 0L) {
                        Pair(isPro, start + TRIAL_DAYS * ONE_DAY_MS)
                    } else {
                        Log.e(TAG, "Parsing Firestore fehlgeschlagen/leer \u2192 Fallback (lokaler Trial)")
                        val fallbackEnd = System.currentTimeMillis() + TRIAL_DAYS * ONE_DAY_MS
                        Pair(isPro, fallbackEnd)
                    }
                }
            }
        }
    }

    /**
     * The Firestore instance is obtained on first use.
     */
    private val firestore by lazy { FirebaseFirestore.getInstance() }
    /**
     * Only initialised on the not-signed-in path, just before the sign-in intent is launched.
     */
    private lateinit var gsc: GoogleSignInClient
    /**
     * Matches the sign-in result in onActivityResult against this launch.
     */
    private val signInRequestCode = 9001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bereits eingeloggt? → Entitlements stillschweigend aktualisieren und fertig.
        val fbUser = FirebaseAuth.getInstance().currentUser
        // A missing user becomes a blank uid, which takes the sign-in path below.
        val uid = fbUser?.uid ?: ""
        if (uid.isNotBlank()) {
            Log.i(TAG, "Already signed in \u2192 refresh entitlement silently uid=$uid")
            // Returning here skips Google sign-in entirely; proceed finishes the activity once the
            // flags are seeded.
            proceed(uid)
            return
        }

        // init Google Sign-In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        // The id token requested with the web client id is what onActivityResult exchanges for a
        // Firebase credential.
        gsc = GoogleSignIn.getClient(this, gso)

        Log.i(TAG, "Starte Google Account-Picker (WEB)")
        // The result comes back in onActivityResult with this request code.
        startActivityForResult(gsc.signInIntent, signInRequestCode)
    }

    private fun proceed(uid: String) {
        // Reached when Firebase sign-in succeeds but reports no user.
        if (uid.isBlank()) {
            // Kein User → lokalen Trial seeden
            val fallbackEnd = System.currentTimeMillis() + TRIAL_DAYS * ONE_DAY_MS
            seedLocalFlags(trialEndMs = fallbackEnd, forcePro = false)
            finish()
            return
        }

        // Sicherstellen, dass users/<uid> existiert – dann SERVER fetch (kein Cache!)
        Thread {
            // The default-field write runs before any read, so the read sees at least those
            // defaults when the write succeeded.
            ensureUserDoc(uid) {
                firestore.collection("users").document(uid)
                    .get(Source.SERVER) // force frischer Read vom Server
                    .addOnSuccessListener { snap ->
                        val (isPro, trialEnd) = resolveEntitlement(this, snap)
                        // seedLocalFlags ORs this with the stored flag, so a false here never
                        // clears a stored pro status.
                        seedLocalFlags(trialEndMs = trialEnd, forcePro = isPro) // isPro adoptieren, falls true
                        finish()
                    }
                    .addOnFailureListener { e ->
                        // Wenn Server-Abruf trotz ensure scheitert: erneuter Versuch mit Standardquelle
                        Log.w(TAG, "Firestore SERVER fetch failed after ensure \u2192 fallback to cache/default", e)
                        // Sekundärer Versuch (ggf. aus dem Cache)
                        firestore.collection("users").document(uid)
                            .get()
                            .addOnSuccessListener { snap ->
                                val (isPro, trialEnd) = resolveEntitlement(this, snap)
                                // The secondary read is handled exactly like the server read.
                                seedLocalFlags(trialEndMs = trialEnd, forcePro = isPro)
                                finish()
                            }
                            .addOnFailureListener { ee -> fallbackToLocalTrial(this, ee) }
                    }
            }
        }.start()
    }

    /**
     * Calls onDone after either success or failure of the write, so the entitlement read always
     * follows.
     */
    private fun ensureUserDoc(uid: String, onDone: () -> Unit) {
        val doc = firestore.collection("users").document(uid)
        // Each call writes trialStart as now and trialEnd as 14 days from now, alongside the isPro
        // and dev_* flags.
        val defaults = mapOf(
            "isPro" to false,
            "trialStart" to Timestamp.now(),
            "trialEnd" to Timestamp(
                java.util.Date(
                    System.currentTimeMillis() + TRIAL_DAYS * ONE_DAY_MS
                )
            ),
            "dev_force_pro" to false,
            "dev_safe_budget" to false,
            "dev_user" to false
        )
        val task = doc.set(defaults, com.google.firebase.firestore.SetOptions.merge())
        task.addOnSuccessListener {
            Log.i(TAG, "ensureUserDoc: created/merged user doc uid=$uid")
            onDone()
        }
        // The failure is only logged; the reads still run.
        task.addOnFailureListener { e ->
            Log.w(TAG, "ensureUserDoc failed uid=$uid", e)
            // Selbst wenn das scheitert, versuchen wir die Server-Reads
            onDone()
        }
    }

    /**
     * Merges new values with stored ones. Pro status is sticky: stored OR incoming. For a pro
     * user, the stored end is kept and only filled in when it is 0 or less. For a non-pro user,
     * the earlier of two positive ends wins, so the trial can only shorten.
     */
    private fun seedLocalFlags(trialEndMs: Long, forcePro: Boolean) {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val oldIsPro = prefs.getBoolean(PREF_IS_PRO, false)
        val oldEnd   = prefs.getLong(PREF_TRIAL_END_MS, 0L)

        val finalIsPro = oldIsPro || forcePro
        var finalEnd   = oldEnd

        if (finalIsPro) {
            if (finalEnd <= 0L) finalEnd = trialEndMs
        } else {
            // Example: stored 5,000 and incoming 9,000 keep 5,000; stored 0 and incoming 9,000
            // take 9,000; stored 5,000 and incoming 0 keep 5,000.
            if (finalEnd > 0 && trialEndMs > 0) finalEnd = minOf(finalEnd, trialEndMs)
            else if (finalEnd <= 0) finalEnd = trialEndMs
        }

        // Effekt – nutzt synchrones commit()
        val committed = prefs.edit()
            .putBoolean(PREF_IS_PRO, finalIsPro)
            .putLong(PREF_TRIAL_END_MS, finalEnd)
            .commit()

        // Logs both the previously stored end and the incoming end, so it shows which rule picked
        // the final value.
        Log.i(TAG, "Seeded local flags \u2192 isPro=$finalIsPro trialEndMs=$finalEnd (commit=$committed) " +
                "oldEnd=$oldEnd newEnd=$trialEndMs")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored.
        if (requestCode != signInRequestCode) return
        val account = try {
            // getResult throws on a cancelled or failed sign-in; that path closes the activity
            // without touching the stored flags.
            GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "Google Sign-In fehlgeschlagen", e)
            finish()
            return
        }
        val idToken = account?.idToken
        // Without an id token there is no Firebase credential to build, so the activity closes
        // with the stored flags unchanged.
        if (idToken.isNullOrEmpty()) {
            Log.e(TAG, "Google Sign-In fehlgeschlagen: idToken=null")
            finish(); return
        }
        // Only the Google id token is passed; the access-token argument is null.
        val cred = GoogleAuthProvider.getCredential(idToken, null)
        FirebaseAuth.getInstance().signInWithCredential(cred)
            .addOnSuccessListener { authRes ->
                Log.i(TAG, "Firebase signInWithCredential OK uid=${authRes.user?.uid}")
                val uid = authRes.user?.uid ?: ""
                // A missing user yields a blank uid, which makes proceed seed a local trial.
                proceed(uid)
            }
            .addOnFailureListener { ee ->
                fallbackToLocalTrial(this, ee)
            }
    }
}
