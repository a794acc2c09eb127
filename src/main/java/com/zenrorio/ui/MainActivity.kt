/*
 * The main screen restores its flags from saved state, sets up the contact store, wires buttons to
 * the contact, unavailable and missed-call screens, and shows a missed-call badge. Each onResume
 * runs a chain of gates in order: entitlement seeding through the auth gate, the call-screening
 * role prompt, the reminder dialog, consent, a batched permission request (code 3001) and then
 * notifications (code 2001), and finally the trial nudges. The permission answers arrive in
 * onRequestPermissionsResult, which continues the chain. State is shared through the
 * SharedPreferences files "onboarding_prefs", "notthere_pro", "trial_prefs" and "settings", and
 * through in-memory flags kept across recreation by onSaveInstanceState. The badge receiver is
 * registered in onResume and unregistered in onPause.
 */
package com.zenrorio.ui

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import com.zenrorio.R
import com.zenrorio.base.BaseActivity
import com.zenrorio.repository.ContactStatusManager
import com.zenrorio.service.ReminderForegroundService
import com.zenrorio.util.AppSettings
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most flow decisions are re-read from SharedPreferences on every pass, so a value written by
 * another screen or by a listener takes effect at the next onResume.
 */
class MainActivity : BaseActivity() {
    /**
     * Guards showDefaultDialerPrompt so the role dialog is built at most once per resume. onResume
     * and onPause both reset it, which lets the prompt appear again on the next resume while the
     * role is still missing.
     */
    var callPromptShown = false

    // LAUNCHER
    @JvmField
    val activityResultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultConsumer(this, 0) as ActivityResultCallback<ActivityResult>
        )

    // ZUSTÄNDE
    lateinit var missedCallsButton: Button
    /**
     * Both badge views are lateinit, so updateMissedCallBadge may run only after onCreate has
     * assigned them. The receiver registered in onResume always runs after that.
     */
    lateinit var missedCallBadge: TextView
    /**
     * Once true, it stays true for the life of this screen, and it is carried across recreation.
     * While it is set, onResume skips the whole entitlement block, including the silent refresh.
     */
    var authGateLaunched = false

    /**
     * Kept so that onPause and onDestroy can dismiss the consent dialog that is still open.
     */
    @JvmField
    var consentDialog: AlertDialog? = null
    /**
     * Replaced each time showDefaultDialerPrompt runs. It is dismissed and nulled in onPause and
     * onDestroy.
     */
    var defaultDialerDialog: AlertDialog? = null
    @JvmField
    var smsPermissionDialog: AlertDialog? = null

    /**
     * The code shown here only reads, restores and saves this flag. While it is false, the three
     * consent fields in "settings" decide instead.
     */
    @JvmField
    var consentAccepted = false
    /**
     * True while the consent dialog is up. It blocks a second consent dialog and both trial
     * nudges. onPause dismisses the dialog and clears the flag, so the next resume builds the
     * dialog again.
     */
    @JvmField
    var onboardingShowing = false
    // Set while a 3001 or 2001 request of this screen waits for its answer.
    @JvmField
    var permissionRequestOpen = false

    // LIFECYCLE
    override fun onCreate(savedInstanceState: Bundle?) {
        // Each flag falls back to false when there is no saved state, for example on a first
        // launch.
        super.onCreate(savedInstanceState)

        authGateLaunched = savedInstanceState?.getBoolean("state_auth_gate_launched", false) ?: false
        consentAccepted = savedInstanceState?.getBoolean("state_consent_accepted", false) ?: false
        onboardingShowing = savedInstanceState?.getBoolean("state_onboarding_showing", false) ?: false
        callPromptShown = savedInstanceState?.getBoolean("state_call_prompt_shown_resume", false) ?: false

        // The layout must be set before the findViewById calls below. Otherwise those calls return
        // null, and the non-null Button lookups throw.
        setContentView(R.layout.activity_main)

        // Init contacts + block list stores
        ContactStatusManager.init(applicationContext)
        // Contact store init runs here, before any loadContacts or countUnavailable call that this
        // screen makes later.
        ContactStatusManager.logAutoToggleState()

        // alte Block-Einträge leeren
        getSharedPreferences("missed_blocked", MODE_PRIVATE).edit().clear().apply()

        // Toolbar
        findViewById<Toolbar?>(R.id.toolbar)?.let {
            // The toolbar lookup is nullable, so a layout without a toolbar simply keeps the
            // default action bar.
            setSupportActionBar(it)
            supportActionBar?.title = getString(R.string.app_name)
        }

        // Buttons
        findViewById<Button>(R.id.openContactsButton).setOnClickListener {
            startActivity(Intent(this, ContactListActivity::class.java))
        }
        findViewById<Button>(R.id.unavailableContactsButton).setOnClickListener {
            startActivity(Intent(this, UnavailableContactsActivity::class.java))
        }
        missedCallsButton = findViewById(R.id.missedCallsButton)
        missedCallBadge = findViewById(R.id.missedCallBadge)
        missedCallsButton.setOnClickListener {
            startActivity(Intent(this, MissedCallsActivity::class.java))
        }
        // Returning true consumes the long press, so no normal click follows it.
        missedCallsButton.setOnLongClickListener {
            Toast.makeText(this, getString(R.string.missed_calls_last_info), Toast.LENGTH_LONG).show()
            true
        }

        // Badge initial
        updateMissedCallBadge()
    }

    /**
     * This is rebuilt on every resume through invalidateOptionsMenu, so the licence item follows
     * the current isPro result.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)

        menu.findItem(R.id.menu_activate_license)?.isVisible = true
        // If the menu has no licence item, it is returned unchanged.
        val item = menu.findItem(R.id.menu_activate_license) ?: return true

        // Pro users see a disabled item, so the selection path below cannot reach openUpgradePage
        // for them.
        if (isPro()) {
            item.isVisible = true
            item.title = "Pro aktiv"
            item.isEnabled = false

        } else {
            item.isVisible = true
            item.setTitle(getString(R.string.activate_license))
            item.isEnabled = true

        }
        return true
    }

    /**
     * Each dismiss has its own try block, so a failure on one dialog does not skip the others.
     * Nulling drops the references to dialogs of a destroyed window.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Dialoge sicher schließen, um WindowLeaked zu vermeiden
        try {
            defaultDialerDialog?.dismiss()
        } catch (_: Exception) {
        }
        defaultDialerDialog = null

        try {
            consentDialog?.dismiss()
        } catch (_: Exception) {
        }
        consentDialog = null

        try {
            smsPermissionDialog?.dismiss()
        } catch (_: Exception) {
        }
        smsPermissionDialog = null
    }

    /**
     * setIntent makes later getIntent calls see the new intent. The reminder check runs at once,
     * and the stored token stops the onResume call that follows from showing it a second time.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        checkBadgeReminder()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java)); true

            }
            R.id.menu_activate_license -> {
                // isPro is checked again here because the menu may predate a change in
                // entitlement.
                if (!isPro()) openUpgradePage()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The receiver is not registered when onResume returned early, for example at the auth-gate
     * launch. Unregistering then throws, and the exception is swallowed.
     */
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(badgeReceiver)
        } catch (_: Exception) {
        }
        callPromptShown = false
        try {
            defaultDialerDialog?.dismiss()
        } catch (_: Exception) {
        }
        defaultDialerDialog = null
        // The consent dialog is closed only while onboarding is showing. Clearing the flag lets
        // checkPermissionsAndConsent rebuild the dialog on the next resume.
        if (onboardingShowing) {
            try {
                consentDialog?.dismiss()
            } catch (_: Exception) {
            }
            consentDialog = null
            onboardingShowing = false
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Either answer clears the flag, so the next checkPermissionsAndConsent may issue requests
        // again.
        permissionRequestOpen = false

        if (requestCode == 2001) {
            // An empty grantResults, which a cancelled request produces, counts as denied.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

            // POST_NOTIFICATIONS is a runtime permission only from API 33 on. After a denial, a
            // false rationale result is stored as a permanent refusal.
            if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val forever = !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("notif_denied_forever", forever).apply()
            }
            Toast.makeText(
                this,
                getString(if (granted) R.string.notifications_enabled else R.string.notifications_disabled),
                Toast.LENGTH_SHORT
            ).show()

            if (!granted) {
                val sp = getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE)
                // This reads back the stored value. Below API 33 nothing was written in this pass,
                // so an earlier stored value decides whether the dialog appears.
                val forever = sp.getBoolean("notif_denied_forever", false)
                if (forever) showNotificationsDisabledDialog()
            }
            return
        }

        if (requestCode == 3001) {
            var smsAlreadyChecked = false

            // This maps indices beyond grantResults to null. For example, with empty results every
            // permission in the request falls back to denied.
            fun resultFor(index: Int): Int? = if (index in 0..grantResults.size - 1) grantResults[index] else null

            permissions.forEachIndexed { i, permission ->
                val res = resultFor(i) ?: PackageManager.PERMISSION_DENIED
                when (permission) {
                    Manifest.permission.READ_CONTACTS -> {
                        if (res == PackageManager.PERMISSION_GRANTED) {
                            // Contacts load on the IO dispatcher. The toast is shown only if the
                            // screen still exists after the load.
                            lifecycleScope.launch {
                                withContext(Dispatchers.IO) {
                                    ContactStatusManager.loadContacts(this@MainActivity)
                                }
                                if (!isFinishing && !isDestroyed) {
                                    Toast.makeText(this@MainActivity, getString(R.string.contacts_loaded), Toast.LENGTH_SHORT).show()
                                }
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.contact_permission_denied), Toast.LENGTH_LONG).show()
                            // A denial with no rationale due sends the user to the app's settings
                            // page.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                    this, Manifest.permission.READ_CONTACTS
                                )
                            ) {
                                openAppSettings()
                            }
                        }
                    }

                    Manifest.permission.SEND_SMS -> {
                        showPermissionResultToast(
                            intArrayOf(res),
                            getString(R.string.sms)
                        )
                        // When SMS is denied with no rationale due, the refusal is stored for
                        // checkPermissionsAndConsent. The blocked dialog is shown, and the
                        // notification request below is skipped for this answer.
                        if (res != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                Manifest.permission.SEND_SMS
                            )
                        ) {
                            smsAlreadyChecked = true
                            getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE).edit().putBoolean("sms_denied_forever", true).apply()
                            showSmsPermissionBlockedDialog()
                        }
                    }

                    Manifest.permission.READ_PHONE_STATE -> {
                        showPermissionResultToast(
                            intArrayOf(res),
                            getString(R.string.phone_status)
                        )
                        if (res != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                Manifest.permission.READ_PHONE_STATE
                            )
                        ) {
                            openAppSettings()
                        }
                    }
                }
            }

            // Otherwise, notifications are requested right after the batch. This is the only path
            // to code 2001 while a 3001 request was open.
            if (smsAlreadyChecked) return
            // Abschluss des Onboardings
            requestNotificationPermission()
        }
    }
    override fun onResume() {
        super.onResume()

        // If SMS was granted meanwhile, for example in system settings, the blocked dialog is
        // closed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            try {
                smsPermissionDialog?.dismiss()
            } catch (_: Exception) {
            }
            smsPermissionDialog = null
        }

        invalidateOptionsMenu()



        // The finishing check sits after the dialog cleanup and the menu refresh, so both still
        // happen while the screen is closing.
        if (isFinishing || isDestroyed) return

        if (!authGateLaunched) {
            val pro = getSharedPreferences("notthere_pro", MODE_PRIVATE)
            val hasPro = pro.getBoolean("is_pro", false)
            val trialEnd = pro.getLong("trial_end_ms", 0L)

            // No pro flag and no stored trial end means the trial or pro state has never been
            // seeded. The gate is launched, and onResume returns, so the receiver and prompts wait
            // for the next resume.
            if (!hasPro && trialEnd <= 0L) {
                Log.i("AuthGate", "Launching AuthGateActivity (STORE=web) to seed trial/pro.")
                authGateLaunched = true
                launchAuthGate()
                return
            }


            // The silent refresh is throttled to once per 60 s. For example, a lastRefresh of 0
            // launches at once, while a resume 30 s after a launch does not. The timestamp is
            // written before launching, so a failed launch still counts.
            if (!isPro()) {
                val sp = getSharedPreferences("notthere_pro", MODE_PRIVATE)
                val now = System.currentTimeMillis()
                val lastRefresh = sp.getLong("last_entitlement_refresh_ms", 0L)
                if (now - lastRefresh > 60_000L) {
                    sp.edit().putLong("last_entitlement_refresh_ms", now).apply()
                    Log.i("Entitlement", "Refreshing entitlement via AuthGate (silent)")
                    launchAuthGate()
                }
            }
        }
        // The badge update action is the one sent to this screen. On API 33 and above the receiver
        // is registered as not exported, so other apps cannot deliver to it.
        val filter = IntentFilter("com.zenrorio.BADGE_UPDATE")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(badgeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(badgeReceiver, filter)
            }
        } catch (_: Exception) {
        }
        // Broadcasts sent while the screen was paused were missed, so the badge is read fresh from
        // preferences.
        updateMissedCallBadge()
        callPromptShown = false

        // A null RoleManager is treated as the role not being held.
        val roleMgr = getSystemService(RoleManager::class.java)
        val alreadyHeld = (roleMgr?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true)
        val stickyOnb = getSharedPreferences("onboarding_prefs", MODE_PRIVATE)
            .getBoolean("callrole_granted_sticky", false)

        // Without the call-screening role or the sticky flag, only the prompt is shown. The
        // reminder, permissions, consent and nudges all wait until one of the two is true.
        if (!alreadyHeld && !stickyOnb) {
            showDefaultDialerPrompt()
            return
        }

        // The order matters here. The reminder comes first, then consent and permissions, and the
        // one-time nudge checks onboardingShowing, which checkPermissionsAndConsent may have just
        // set.
        checkBadgeReminder()
        checkPermissionsAndConsent()
        showTrialNudge()

        // Without stored consent (both checkboxes and a consent_version of at least 1), the daily
        // nudge below is skipped.
        if (!consentAccepted) {
            val prefs = getSharedPreferences("settings", MODE_PRIVATE)
            val costs = prefs.getBoolean("consent_costs_accepted", false)
            val terms = prefs.getBoolean("consent_terms_accepted", false)
            val version = prefs.getInt("consent_version", 0)
            if (!costs || !terms || version < 1) return
        }

        if (!onboardingShowing && !isPro() && !isTrialExpired()) {
            val sp = getSharedPreferences("trial_prefs", MODE_PRIVATE)
            val pro = getSharedPreferences("notthere_pro", MODE_PRIVATE)

            val trialStart = sp.getLong("trial_start_ms", 0L)
            val trialEnd = pro.getLong("trial_end_ms", 0L)

            // A missing trial end is derived from the trial start. For example, a start value S
            // gives S + 14 × 86,400,000 = S + 1,209,600,000 ms.
            if (trialEnd <= 0L && trialStart > 0L) {
                val endFromStart = trialStart + TimeUnit.DAYS.toMillis(14)
                pro.edit().putLong("trial_end_ms", endFromStart).apply()
            }

            // The file is read again so that the value just written is included.
            val pro2 = getSharedPreferences("notthere_pro", MODE_PRIVATE)
            // Whole days are left, rounded down. For example, an end 3.5 days away gives 3, and an
            // end in the past gives a negative value, which is clamped to 0. Pro status or a
            // missing end gives 14, which lies outside 1..5, so no nudge is shown.
            val left: Int = when {
                pro2.getBoolean("is_pro", false) -> 14
                else -> {
                    val end = pro2.getLong("trial_end_ms", 0L)
                    if (end <= 0L) 14
                    else ((end - System.currentTimeMillis()) / TimeUnit.DAYS.toMillis(1))
                        .toInt()
                        .coerceAtLeast(0)
                }
            }
            val daysLeft = left
            if (daysLeft in 1..5) {
                // Days since the epoch in UTC limit the nudge to once per UTC day. The default
                // Long.MIN_VALUE makes the first check always differ.
                val epochDay = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis())
                val spTrial = getSharedPreferences("trial_prefs", MODE_PRIVATE)
                val lastDay = spTrial.getLong("nudge_last_epoch_day", Long.MIN_VALUE)
                if (epochDay != lastDay) {
                    // Trial-Nudge anzeigen (falls nicht abgelaufen/pro)
                    if (!isFinishing && !isDestroyed && !isTrialExpired() && !isPro()) {
                        AlertDialog.Builder(this)
                            .setTitle(getString(R.string.trial_nudge_title, getTrialDaysLeft()))
                            .setMessage(getString(R.string.trial_nudge_message))
                            .setPositiveButton(getString(R.string.activate_license), MainDialogClickListener(this, 0))
                            .setNegativeButton(getString(R.string.later), null)
                            .show()
                    }
                    val today = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis())
                    spTrial.edit().putLong("nudge_last_epoch_day", today).apply()
                }
            }
        }
    }

    /**
     * The keys must match the ones read in onCreate, or the flags reset to false after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("state_auth_gate_launched", authGateLaunched)
        outState.putBoolean("state_consent_accepted", consentAccepted)
        outState.putBoolean("state_onboarding_showing", onboardingShowing)
        outState.putBoolean("state_call_prompt_shown_resume", callPromptShown)
    }

    fun requestNotificationPermission() {
        // Below API 33 there is no runtime notification permission, and one that is already
        // granted needs nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return

        // When a rationale is due, an explanation dialog comes first instead of the system
        // request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.enable_notifications_title))
                    .setMessage(getString(R.string.enable_notifications_message))
                    .setPositiveButton(getString(R.string.allow), MainDialogClickListener(this, 4))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show()
            }
        } else {
            val sp = getSharedPreferences("onboarding_prefs", MODE_PRIVATE)
            val forever = sp.getBoolean("notif_denied_forever", false)
            // A refusal stored as permanent leads to the settings dialog instead of a new system
            // request.
            if (forever) {
                showNotificationsDisabledDialog()
            } else {
                // The flag is set before requesting, so checkPermissionsAndConsent will not start
                // another request until the answer arrives.
                permissionRequestOpen = true
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2001)
            }
        }
    }

    //Default-Dialer-Dialog
    fun showDefaultDialerPrompt() {
        // Only one prompt is shown per resume, and none on a closing screen.
        if (callPromptShown || isFinishing || isDestroyed) return
        callPromptShown = true
        // Any older dialog is dismissed before its reference is replaced, so it is not left
        // without an owner.
        defaultDialerDialog?.dismiss()
        // The dialog is not cancelable and has only a positive button, so it closes through that
        // button or through the dismissal in onPause.
        val dlg = AlertDialog.Builder(this)
            .setTitle(getString(R.string.default_dialer_title))
            .setMessage(getString(R.string.default_dialer_message))
            .apply { setCancelable(false) }
            .setPositiveButton(
                getString(R.string.default_dialer_confirm), MainDialogClickListener(
                    this, 1
                )
            )
            .create()
        dlg.show()
        defaultDialerDialog = dlg
    }

    //Permission & Consent
    fun checkPermissionsAndConsent() {
        // The check runs on each resume once the role gate passes. The order is: the SMS-blocked
        // check, then the consent dialog, then one batched permission request, and then
        // notifications.
        val hasSms = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
        // When SMS was refused for good (stored by the 3001 answer) and no rationale is due, the
        // blocked dialog replaces the rest of this flow. Before the first request it is asked for.
        if (!hasSms && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)
            && getSharedPreferences("onboarding_prefs", MODE_PRIVATE).getBoolean("sms_denied_forever", false)) {
            showSmsPermissionBlockedDialog()
            return
        }
        // The finishing check comes after the SMS branch, because showSmsPermissionBlockedDialog
        // checks it on its own.
        if (isFinishing || isDestroyed) return

        if (!consentAccepted) {
            val prefs = getSharedPreferences("settings", MODE_PRIVATE)
            val costs = prefs.getBoolean("consent_costs_accepted", false)
            val terms = prefs.getBoolean("consent_terms_accepted", false)
            val version = prefs.getInt("consent_version", 0)
            if (costs && terms && version >= 1) {
                // consent implizit ok
            } else {
                // A consent dialog that is already showing, or a closing screen, stops the flow
                // here.
                if (onboardingShowing || isFinishing || isDestroyed) return
                onboardingShowing = true

                val view = layoutInflater.inflate(R.layout.dialog_onboarding_info, null)
                val msgTv = view.findViewById<TextView>(R.id.onboardingMessage)
                val cbCosts = view.findViewById<CheckBox>(R.id.checkboxCosts)
                val cbTerms = view.findViewById<CheckBox>(R.id.checkboxTerms)
                val linkPrivacy = view.findViewById<TextView>(R.id.openPrivacy)
                val linkLegal = view.findViewById<TextView>(R.id.openLegal)
                msgTv.text = getString(R.string.welcome_message) + "\n\n" + getString(R.string.consent_msg)

                // The positive button has no listener here. DialogShowListener receives the dialog
                // and both checkboxes once the dialog is shown.
                val dlg = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.welcome_title))
                    .apply { setView(view); setCancelable(false) }
                    .setPositiveButton(getString(R.string.consent_continue), null)
                    .create()
                dlg.setOnShowListener(
                    DialogShowListener(
                        dlg,
                        cbCosts,
                        cbTerms,
                        this
                    )
                )
                // The dismiss listener is attached so that closing the dialog is reported back to
                // this screen.
                dlg.setOnDismissListener(MainDismissListener(this, 0))
                linkPrivacy.setOnClickListener(MainClickListener(this, 0))
                linkLegal.setOnClickListener(MainClickListener(this, 1))
                // The dialog is stored before show so that onPause and onDestroy can reach it.
                consentDialog = dlg
                dlg.show()
                // Returning here keeps the permission requests from opening while the consent
                // dialog is up.
                return
            }
        }
        // One request at a time: a second one while another is open is refused with empty
        // results. The 3001 answer asks for notifications itself.
        if (permissionRequestOpen) return
        requestMissingPermissions()
        // If every permission is already held, no request is open, so notifications are asked for
        // now. For example, with SMS, contacts and phone state all granted, the list is empty and
        // the flag stays false.
        if (!permissionRequestOpen) requestNotificationPermission()
    }

    fun getTrialDaysLeft(): Int {
        return entitlement.EntitlementManager.trialDaysLeft(this)
    }

    /**
     * The Firebase user id is used first. Any exception from FirebaseAuth counts as no user.
     * Otherwise a stored random UUID is reused, or a new one is created and stored, so the id
     * stays stable until preferences are cleared.
     */
    fun getInstallId(): String {
        val fbUid = runCatching { FirebaseAuth.getInstance().currentUser?.uid }.getOrNull()
        if (!fbUid.isNullOrBlank()) return fbUid
        val sp = getSharedPreferences("notthere_web_purchase", Context.MODE_PRIVATE)
        val existing = sp.getString("install_id", null)
        if (!existing.isNullOrBlank()) return existing
        val newId = UUID.randomUUID().toString()
        sp.edit().putString("install_id", newId).apply()
        return newId
    }

    fun isPro(): Boolean {
        return entitlement.EntitlementManager.isPro(this)
    }

    /**
     * A trial end of 0 means there is no trial, which never counts as expired, and pro status also
     * rules out expiry.
     */
    fun isTrialExpired(): Boolean {
        val sp = getSharedPreferences("notthere_pro", Context.MODE_PRIVATE)
        val end = sp.getLong("trial_end_ms", 0L)
        return end > 0L && System.currentTimeMillis() >= end && !isPro()
    }

    /**
     * The gate is resolved by class name. A build without that activity only logs a warning, and a
     * failed start is logged, not thrown.
     */
    fun launchAuthGate() {
        val pkg = packageName
        val intent = Intent().setClassName(pkg, "com.zenrorio.play.AuthGateActivity")
        try {
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                Log.w("AuthGate", "AuthGateActivity nicht vorhanden (Build ohne Gate).")
            }
        } catch (e: Exception) {
            Log.e("AuthGate", "AuthGateActivity konnte nicht gestartet werden", e)
        }
    }

    // Einmaliger Hinweis auf die Testphase (nach Zustimmung, ohne Pro)
    fun showTrialNudge() {
        // A closing screen or an open consent dialog stops the one-time nudge.
        if (isFinishing || isDestroyed) return
        if (onboardingShowing) return

        if (!consentAccepted) {
            val prefs = getSharedPreferences("settings", MODE_PRIVATE)
            val costs = prefs.getBoolean("consent_costs_accepted", false)
            val terms = prefs.getBoolean("consent_terms_accepted", false)
            val version = prefs.getInt("consent_version", 0)
            if (!costs || !terms || version < 1) return
        }

        if (!isPro() && !isTrialExpired()) {
            val sp = getSharedPreferences("notthere_pro", MODE_PRIVATE)
            // The nudge is shown once ever. The flag is set right after show, whatever the user
            // then taps.
            if (sp.getBoolean("trial_intro_shown", false)) return
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.trial_nudge_title, getTrialDaysLeft()))
                .setMessage(getString(R.string.trial_nudge_message))
                .setPositiveButton(getString(R.string.activate_license), MainDialogClickListener(this, 2))
                .setNegativeButton(getString(R.string.later), null)
                .show()
            sp.edit().putBoolean("trial_intro_shown", true).apply()
        }
    }

    /**
     * If the app details page cannot be opened, general settings is tried, and a second failure is
     * swallowed.
     */
    fun openAppSettings() {
        val uri = Uri.fromParts("package", packageName, null)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = uri
        try {
            Log.i("Perms", "Opening App info settings\u2026")
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("Perms", "openAppSettings() failed", e)
            runCatching { startActivity(Intent(Settings.ACTION_SETTINGS)) }
        }
    }

    /**
     * The method returns early on a closing screen. When SMS is already granted, it closes any old
     * dialog instead of showing one.
     */
    fun showSmsPermissionBlockedDialog() {
        if (isFinishing || isDestroyed) return
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.SEND_SMS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                smsPermissionDialog?.dismiss()
            } catch (_: Exception) {
            }
            smsPermissionDialog = null
            return
        }
        // A dialog that is already showing is not duplicated.
        if (smsPermissionDialog?.isShowing == true) return

        // Both buttons start with null listeners here. DialogButtonsShowListener gets the dialog
        // once it is shown.
        val dlg = AlertDialog.Builder(this)
            .setTitle(getString(R.string.sms_permission_blocked_title))
            .setMessage(getString(R.string.sms_permission_blocked_message))
            .setPositiveButton(getString(R.string.go_to_app_settings), null)
            .setNegativeButton(getString(R.string.later), null)
            .apply { setCancelable(true) }
            .create()
        dlg.setOnShowListener(DialogButtonsShowListener(dlg, this))
        // The dismiss listener reports the close back to this screen.
        dlg.setOnDismissListener(MainDismissListener(this, 1))
        smsPermissionDialog = dlg
        dlg.show()
    }

    /**
     * Only permissions not yet held are requested, in one batch under code 3001, in the order SMS,
     * contacts, phone state. When none are missing, contacts are loaded directly on the IO
     * dispatcher.
     */
    fun requestMissingPermissions() {
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.SEND_SMS)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.READ_CONTACTS)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.READ_PHONE_STATE)
        }
        if (needed.isNotEmpty()) {
            permissionRequestOpen = true
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), 3001)
        } else {
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    ContactStatusManager.loadContacts(this@MainActivity)
                }
                if (!isFinishing && !isDestroyed) {
                    Toast.makeText(this@MainActivity, getString(R.string.contacts_loaded), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * When no app can open the link, the exception is caught and a short toast is shown.
     */
    fun openUrl(url: String) {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(url)
                )
            )
        } catch (_: Exception) {
            Toast.makeText(
                this, "Konnte Link nicht \u00f6ffnen", Toast.LENGTH_SHORT
            ).show()
        }
    }

    // Badge aktualisieren
    fun updateMissedCallBadge() {
        // A negative stored count is clamped to 0, and 0 hides the badge. For example, a count of
        // 3 shows "3".
        val sp = getSharedPreferences("badge_prefs", MODE_PRIVATE)
        var count = sp.getInt("count_blocked", 0)
        if (count < 0) count = 0
        if (count > 0) {
            missedCallBadge.text = count.toString()
            missedCallBadge.visibility = View.VISIBLE
        } else {
            missedCallBadge.visibility = View.GONE
        }
    }

    // Receiver für den Badge
    val badgeReceiver = object : BroadcastReceiver() {
        // The action is compared again here, so only the badge update action refreshes the badge.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.zenrorio.BADGE_UPDATE") updateMissedCallBadge()
        }
    }

    /**
     * Only the first result is read. The callers here always pass a one-element array.
     */
    fun showPermissionResultToast(results: IntArray, label: String) {
        val msg = if (results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED) {
            getString(R.string.permission_granted, label)
        } else {
            getString(R.string.permission_denied, label)
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * The method tries UpgradeActivity by class name. If it is absent or fails, a browser page is
     * opened whose address carries the install id, encoded with Uri.encode. A failure there is
     * swallowed.
     */
    fun openUpgradePage() {
        val i = Intent().setClassName(packageName, "com.zenrorio.ui.UpgradeActivity")
        val started = runCatching {
            if (i.resolveActivity(packageManager) != null) {
                startActivity(
                    i
                ); true
            } else false
        }.getOrElse { false }
        if (!started) {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://shop.example/index.html#kaufen?uid=${Uri.encode(getInstallId())}")
                    )
                )
            } catch (_: Exception) {
            }
        }
    }

    /**
     * A reminder is shown only while it is active and its token differs from the last one shown.
     * For example, token 6 with shown 5 opens the dialog and then stores 6, while token 5 with
     * shown 5 does nothing.
     */
    fun checkBadgeReminder() {
        val sp = getSharedPreferences("reminder", MODE_PRIVATE)
        val active = sp.getBoolean("badge_active", false)
        val token = sp.getLong("badge_token", -1L)
        val shown = sp.getLong("badge_token_shown", Long.MIN_VALUE)

        if (active && token != shown) {
            val unavSp = getSharedPreferences("unavailable", MODE_PRIVATE)
            var unavailable = unavSp.getInt("unavailable_count", 0)
            // A stored day count of 0 or less falls back to reminder_reset_days from "settings",
            // default 7, clamped to 1..30. For example, a stored 45 becomes 30.
            var days = unavSp.getInt("unavailable_days", -1)
            if (days <= 0) days = getSharedPreferences("settings", MODE_PRIVATE)
                .getInt("reminder_reset_days", 7)
                .coerceIn(1, 30)
            // The count falls back in steps: the stored count, then
            // ContactStatusManager.countUnavailable, then the larger of the two unreachable_set
            // sizes. Each step is guarded by runCatching, with 0 as the default.
            if (unavailable <= 0) {
                unavailable =
                    runCatching { ContactStatusManager.countUnavailable(this) }.getOrDefault(0)
                if (unavailable <= 0) {
                    val a = runCatching {
                        getSharedPreferences("unreachable", MODE_PRIVATE).getStringSet(
                            "unreachable_set",
                            emptySet()
                        )?.size ?: 0
                    }.getOrDefault(0)
                    val b = runCatching {
                        getSharedPreferences("settings", MODE_PRIVATE).getStringSet(
                            "unreachable_set",
                            emptySet()
                        )?.size ?: 0
                    }.getOrDefault(0)
                    unavailable = max(a, b)
                }
            }
            // The count and the day count fill the message. The day count is also passed to both
            // button listeners.
            val msg = getString(R.string.confirm_reset_contacts, unavailable, days)
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.unavailable_contacts))
                .setMessage(msg)
                .setPositiveButton(
                    getString(R.string.yes), ReminderClickListener(
                        this, days, 0
                    )
                )
                .setNegativeButton(getString(R.string.later), ReminderClickListener(this, days, 1))
                .show()

            // These steps run right after show, not after an answer. So a reminder is marked as
            // seen even if the dialog is dismissed, and 0 is passed for "count_reminder" to
            // AppSettings.updateBadgeCount.
            AppSettings.updateBadgeCount(this, "count_reminder", 0, true)
            sp.edit().putBoolean("badge_active", false).putLong("badge_token_shown", token).apply()
            try {
                // The reminder notification is cancelled by the service's ID, and any failure is
                // ignored.
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(ReminderForegroundService.REMINDER_NOTIFICATION_ID)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * A closing screen shows no dialog, because a dialog cannot attach to a finishing window.
     */
    fun showNotificationsDisabledDialog() {
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.notifications_disabled_title))
            .setMessage(getString(R.string.notifications_disabled_message))
            .setPositiveButton(
                getString(R.string.to_settings), MainDialogClickListener(
                    this, 3
                )
            )
            .setNegativeButton(getString(R.string.later), null)
            .show()
    }
}
