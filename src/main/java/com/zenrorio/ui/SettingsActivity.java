/*
 * Settings screen that binds switches, spinners, a radio group and a seek bar to stored
 * preferences. onCreate builds the day and language option lists, finds the views and may request
 * the notification permission. It then loads the stored state through refreshSettingsUi and only
 * afterwards attaches the listeners that write changes back. Reminder, DND, blocking and language
 * values go through AppSettings, while the spam options are read and written directly in their own
 * preferences file. onResume reloads the state and warns when notifications are not allowed.
 */
package com.zenrorio.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zenrorio.R;
import com.zenrorio.base.BaseActivity;
import com.zenrorio.util.AppSettings;
import com.zenrorio.util.ReminderScheduler.Policy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import app.util.LocaleHelper;
import app.util.ReminderScheduler;

public final class SettingsActivity extends BaseActivity {
    public Switch doNotDisturbSwitch;
    public Switch blockForeignSwitch;
    public Switch blockPrivateSwitch;

    public Spinner reminderIntervalSpinner;
    /**
     * Parallel to dayLabels by index; index 3 (7 days) is the fallback when a stored value is not
     * in this list.
     */
    public final List<Integer> dayOptions = java.util.Arrays.asList(new Integer[]{1, 3, 5, 7, 14, 21});
    public List<String> dayLabels;
    public int reminderDays;
    public Switch reminderResetSwitch;

    public Spinner languageSpinner;
    public Button aboutButton;

    /**
     * Empty until onCreate replaces it with codes in the same order as languageNames, so a spinner
     * position maps straight to a language code.
     */
    public List languageCodes = EmptyList.INSTANCE;
    public ArrayList<String> languageNames;

    public RadioGroup spamModeGroup;
    public SeekBar spamThresholdSeek;
    public TextView spamThresholdValue;
    public Switch spamRespectContacts;

    /**
     * A separate file from whatever AppSettings uses, so the spam keys below exist only here.
     */
    public final String prefsFileName = "notthere_settings"; // für Spam-Schalter

    public final String spamModeKey = "pref_spam_mode";             // "off" | "silence" | "block"
    public final String spamThresholdKey = "pref_spam_threshold";   // Float 0.50..0.95
    public final String spamRespectContactsKey = "pref_spam_respect_contacts"; // Boolean

    /**
     * The seek bar runs from 0 to max − min, offset by this minimum: for example, progress 35
     * means 85 %, stored as 0.85.
     */
    public final int spamThresholdMin = 50;   // 50 %
    public final int spamThresholdMax = 95;   // 95 %

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the request made in
     * onCreate.
     */
    public final int notificationPermissionRequestCode = 1001;
    /** Set while the request from onCreate waits for its answer; the answer shows its own dialog. */
    public boolean notificationRequestOpen;
    /**
     * Kept so that onResume does not stack a second warning while one is still showing.
     */
    public AlertDialog notificationsDisabledDialog;

    /**
     * Greys out and disables the threshold and contact controls when the spam mode is "off". The
     * label views are looked up by id and may be absent from the layout, hence the null checks.
     */
    public final void setSpamControlsEnabled(boolean enabled) {
        spamThresholdSeek.setEnabled(enabled);
        spamRespectContacts.setEnabled(enabled);
        spamThresholdValue.setEnabled(enabled);

        // kleine optische Abstufung
        float alpha = enabled ? 1.0f : 0.5f;
        spamThresholdSeek.setAlpha(alpha);
        spamRespectContacts.setAlpha(alpha);
        spamThresholdValue.setAlpha(alpha);
        TextView thresholdLabel = findViewById(R.id.spamThresholdLabel);
        if (thresholdLabel != null) {
            thresholdLabel.setEnabled(enabled);
        }

        // Überschrift für den Spam-Bereich immer dezent anzeigen
        TextView sectionTitle = findViewById(R.id.spamSectionTitle);
        if (sectionTitle != null) {
            // The section title stays enabled in both states, so only its sub-controls appear
            // dimmed.
            sectionTitle.setEnabled(true);          // bleibt lesbar
        }
        TextView modeLabel = findViewById(R.id.spamModeLabel);
        if (modeLabel != null) {
            modeLabel.setEnabled(enabled);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The returned context is not used here; the strings below come from the activity's own
        // resources.
        LocaleHelper.setAppLocale(getApplicationContext());

        dayLabels = java.util.Arrays.asList(new String[]{
            getString(R.string.day_1),
            getString(R.string.day_3),
            getString(R.string.day_5),
            getString(R.string.day_7),
            getString(R.string.day_14),
            getString(R.string.day_21),
        });

        Map languages = MapsKt.mapOf(new Pair[]{
            new Pair<>("ar", getString(R.string.lang_ar)),
            new Pair<>("zh", getString(R.string.lang_zh)),
            new Pair<>("de", getString(R.string.lang_de)),
            new Pair<>("en", getString(R.string.lang_en)),
            new Pair<>("es", getString(R.string.lang_es)),
            new Pair<>("fr", getString(R.string.lang_fr)),
            new Pair<>("it", getString(R.string.lang_it)),
            new Pair<>("nl", getString(R.string.lang_nl)),
            new Pair<>("pl", getString(R.string.lang_pl)),
            new Pair<>("pt", getString(R.string.lang_pt)),
            new Pair<>("ro", getString(R.string.lang_ro)),
            new Pair<>("ru", getString(R.string.lang_ru)),
            new Pair<>("tr", getString(R.string.lang_tr))
        });

        // Sprachcode/Name-Paare, nach Anzeigename sortiert
        ArrayList<Pair> entries = new ArrayList<>(languages.size());
        for (Object item : languages.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            entries.add(new Pair(entry.getKey(), entry.getValue()));
        }
        // Plain String.compareTo orders by character codes, not by locale collation, so the order
        // of the localized names can differ between UI languages.
        Comparator<Pair> byName = (left, right) ->
                ((String) left.getSecond()).compareTo((String) right.getSecond());
        List<Pair> sorted = CollectionsKt.sortedWith(entries, byName);

        ArrayList<String> codes = new ArrayList<>(sorted.size());
        for (Pair pair : sorted) {
            codes.add((String) pair.getFirst());
        }
        languageCodes = codes;

        ArrayList<String> names = new ArrayList<>(sorted.size());
        for (Pair pair : sorted) {
            names.add((String) pair.getSecond());
        }
        languageNames = names;

        reminderResetSwitch = findViewById(R.id.resetReminderSwitch);
        reminderIntervalSpinner = findViewById(R.id.reminderIntervalSpinner);
        doNotDisturbSwitch = findViewById(R.id.autoDndSwitch);
        blockForeignSwitch = findViewById(R.id.switchBlockForeign);
        blockPrivateSwitch = findViewById(R.id.switchBlockPrivate);
        languageSpinner = findViewById(R.id.languageSpinner);
        aboutButton = findViewById(R.id.buttonAbout);

        spamModeGroup       = findViewById(R.id.spamModeGroup);
        RadioButton radioSpamOff     = findViewById(R.id.radioSpamOff);
        RadioButton radioSpamSilence = findViewById(R.id.radioSpamSilence);
        RadioButton radioSpamBlock   = findViewById(R.id.radioSpamBlock);
        spamThresholdSeek   = findViewById(R.id.spamThresholdSeek);
        spamThresholdValue  = findViewById(R.id.spamThresholdValue);
        spamRespectContacts = findViewById(R.id.switchSpamRespectContacts);

        // For example, with min 50 and max 95 the bar gets max 45, one step per percent.
        spamThresholdSeek.setMax(spamThresholdMax - spamThresholdMin);

        // The same listener class serves both buttons and is told apart by its second argument.
        findViewById(R.id.buttonPrivacy).setOnClickListener(new InfoClickListener(this, 0));

        aboutButton.setOnClickListener(new InfoClickListener(this, 1));

        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(
            this,
            android.R.layout.simple_spinner_item,
            dayLabels
        );
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reminderIntervalSpinner.setAdapter(dayAdapter);

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(
            this,
            android.R.layout.simple_spinner_item,
            languageNames
        );
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // The flag is set before the request, because onResume runs while the system prompt is
            // up and must not show the warning dialog over it.
            notificationRequestOpen = true;
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                notificationPermissionRequestCode
            );
        }

        // Called before any listener is attached, so filling the widgets here does not write the
        // same values back. Later refreshes, such as from onResume, run with listeners attached.
        refreshSettingsUi();

        Context appContext = getApplicationContext();

        // Built with the activity first here and the application context first for the DND switch
        // below.
        reminderResetSwitch.setOnCheckedChangeListener(new SettingsSwitchListener(this, appContext));

        reminderIntervalSpinner.setOnItemSelectedListener(new ReminderIntervalSelectedListener(this, appContext));

        doNotDisturbSwitch.setOnCheckedChangeListener(new SettingsSwitchListener(appContext, this));

        blockForeignSwitch.setOnCheckedChangeListener((button, checked) ->
            AppSettings.setBlockForeignEnabled(appContext, checked)
        );

        blockPrivateSwitch.setOnCheckedChangeListener((button, checked) ->
            AppSettings.setBlockPrivateEnabled(appContext, checked)
        );

        languageSpinner.setOnItemSelectedListener(new LanguageSelectedListener(this, appContext));

        // Any id other than the two named buttons, including -1 when the group is cleared, is
        // stored as "off".
        spamModeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            String mode;
            if (checkedId == R.id.radioSpamSilence) {
                mode = "silence";
            } else if (checkedId == R.id.radioSpamBlock) {
                mode = "block";
            } else {
                mode = "off";
            }
            getSharedPreferences(prefsFileName, MODE_PRIVATE).edit().putString(spamModeKey, mode).apply();
            setSpamControlsEnabled(!mode.equals("off"));
        });

        spamThresholdSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for drags and for setProgress in refreshSettingsUi alike, and each call
                // writes the value. For example, progress 30 shows 80 % and stores 0.80f after
                // clamping to 50..95.
                int percent = spamThresholdMin + progress;
                spamThresholdValue.setText(getString(R.string.spam_threshold_value, percent));
                int clamped = RangesKt.coerceIn(percent, spamThresholdMin, spamThresholdMax);
                getSharedPreferences(prefsFileName, MODE_PRIVATE).edit()
                        .putFloat(spamThresholdKey, clamped / 100f).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        spamRespectContacts.setOnCheckedChangeListener((button, checked) ->
            getSharedPreferences(prefsFileName, MODE_PRIVATE).edit()
                    .putBoolean(spamRespectContactsKey, checked).apply()
        );
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared for any answer to this request, so onResume may warn again later.
        if (requestCode == notificationPermissionRequestCode) notificationRequestOpen = false;

        // An empty result array, as when the request is interrupted, counts as a denial.
        if (requestCode == notificationPermissionRequestCode
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_notifications_disabled));
            builder.setMessage(getString(R.string.msg_notifications_disabled));
            builder.setPositiveButton(getString(R.string.btn_open_settings), (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            // Kept so that onResume can see that this dialog is already showing.
            notificationsDisabledDialog = builder.show();
        }
    }

    /**
     * Reloads every control from storage. It also schedules the reminder with policy KEEP whenever
     * reminder reset is enabled, so each call from onCreate or onResume does that.
     */
    public final void refreshSettingsUi() {
        Context context = getApplicationContext();

        int selectedIndex = dayOptions.indexOf(AppSettings.getReminderResetDays(context));
        // A stored day count not in dayOptions selects 7 days on screen, while reminderDays keeps
        // the stored value: for example, stored 10 shows "7 days" but reminderDays is 10.
        if (selectedIndex < 0) {
            selectedIndex = 3; // 7 Tage
        }

        reminderResetSwitch.setChecked(AppSettings.isReminderResetEnabled(context));
        reminderIntervalSpinner.setSelection(selectedIndex);
        reminderIntervalSpinner.setVisibility(
            AppSettings.isReminderResetEnabled(context) ? View.VISIBLE : View.GONE);

        reminderDays = AppSettings.getReminderResetDays(context);

        doNotDisturbSwitch.setChecked(AppSettings.isAutoDndEnabled(context));
        blockForeignSwitch.setChecked(AppSettings.isBlockForeignEnabled(context));
        blockPrivateSwitch.setChecked(AppSettings.isBlockPrivateEnabled(context));

        int langIndex = languageCodes.indexOf(AppSettings.getLanguage(context));
        // An unknown or unsupported code selects index 0, the first name in the sorted list.
        if (langIndex < 0) {
            langIndex = 0;
        }
        languageSpinner.setSelection(langIndex);

        if (AppSettings.isReminderResetEnabled(context)) {
            int freshDays = AppSettings.getReminderResetDays(context);
            ReminderScheduler.schedule(this, freshDays, Policy.KEEP);
        }

        // Spam-Settings laden
        SharedPreferences sp = getSharedPreferences(prefsFileName, MODE_PRIVATE);
        String storedMode = sp.getString(spamModeKey, "off");
        // Lower-cased with Locale.ROOT, so a stored "Block" still matches, and a null or missing
        // value falls back to "off".
        String mode = (storedMode == null ? "off" : storedMode).toLowerCase(Locale.ROOT);

        // Modus ➜ RadioButton
        if (mode.equals("block")) {
            spamModeGroup.check(R.id.radioSpamBlock);
        } else if (mode.equals("silence")) {
            spamModeGroup.check(R.id.radioSpamSilence);
        } else {
            spamModeGroup.check(R.id.radioSpamOff);
        }

        double thr = 0.85;
        // getFloat throws when the key holds another type; the catch keeps the 0.85 default in
        // that case.
        try {
            thr = sp.getFloat(spamThresholdKey, 0.85f);
        } catch (Throwable t) {
            // anderer gespeicherter Typ: Standardwert behalten
        }

        // Threshold ➜ SeekBar
        double scaled = thr * 100;
        // A stored NaN throws out of refreshSettingsUi, because it cannot be rounded to a percent.
        if (Double.isNaN(scaled)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        // Saturating conversion, then clamping: for example, 0.873 becomes 87.3 and rounds to 87,
        // while 0.3 becomes 30, is clamped to 50 and gives progress 0.
        int percent = scaled > Integer.MAX_VALUE ? Integer.MAX_VALUE
                : scaled < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) Math.round(scaled);
        int clamped = RangesKt.coerceIn(percent, spamThresholdMin, spamThresholdMax);
        spamThresholdSeek.setProgress(clamped - spamThresholdMin);
        spamThresholdValue.setText(getString(R.string.spam_threshold_value, clamped));

        // Kontakte respektieren ➜ Switch
        spamRespectContacts.setChecked(sp.getBoolean(spamRespectContactsKey, true));

        // Applied after the radio group has been set, so the enabled state follows the stored
        // mode.
        setSpamControlsEnabled(!mode.equals("off"));
    }

    @Override
    public final void onResume() {
        super.onResume();
        Context context = getApplicationContext();

        // Re-read here because these values can change while the screen is in the background.
        doNotDisturbSwitch.setChecked(AppSettings.isAutoDndEnabled(context));
        blockForeignSwitch.setChecked(AppSettings.isBlockForeignEnabled(context));
        blockPrivateSwitch.setChecked(AppSettings.isBlockPrivateEnabled(context));

        // Checked again on every resume because the grant can change in system settings while the
        // activity is in the background. The button opens this app's notification settings. Not
        // while the request is open or this dialog already shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !notificationRequestOpen
                && (notificationsDisabledDialog == null || !notificationsDisabledDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_notifications_disabled));
            builder.setMessage(getString(R.string.msg_notifications_disabled));
            builder.setPositiveButton(getString(R.string.btn_open_settings), (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            notificationsDisabledDialog = builder.show();
        }

        // Reloads everything, including the spam controls and the reminder schedule, on every
        // resume.
        refreshSettingsUi();
    }
}
