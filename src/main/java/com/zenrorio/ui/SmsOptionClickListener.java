/*
 * Acts on the item tapped in an SMS options list for ContactListActivity, where positions 0, 1 and
 * 2 mean standard text, custom text and no SMS. Mode 0 applies the choice to all contacts at once,
 * after a preview dialog for standard text or an edit dialog for custom text. Mode 1 sends each
 * choice into showDatePicker so the action is scheduled. Custom text dialogs are prefilled from
 * last_user_custom_message and hand off to CustomSmsClickListener, with that listener's modes
 * swapped relative to this one. Any other mode returns without doing anything.
 */
package com.zenrorio.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.zenrorio.R;

public final class SmsOptionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Typed as Object but cast to ContactListActivity in both handled modes; any other type throws
     * ClassCastException.
     */
    public final Object target;

    public SmsOptionClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int option) {
        switch (this.mode) {
            case 0:
                ContactListActivity activity = (ContactListActivity) this.target;
                SharedPreferences prefs = activity.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE);

                // option is the tapped list position; positions other than 0, 1 and 2 fall through
                // and do nothing.
                switch (option) {
                    case 0:
                        String msg = activity.getString(R.string.standard_sms_message);
                        // The same trimmed text is shown as the preview and passed to
                        // MessageClickListener, so what the user confirms is exactly what gets
                        // applied.
                        String preview = kotlin.text.StringsKt.trim(msg).toString();

                        new android.app.AlertDialog.Builder(activity)
                                .setTitle(activity.getString(R.string.option_standard_sms))
                                .setMessage(preview)
                                .setPositiveButton(activity.getString(R.string.ok),
                                        new MessageClickListener(activity, preview, 0))
                                .setNegativeButton(activity.getString(R.string.back), null)
                                .show();
                        break;

                    case 1:
                        android.widget.EditText input = new android.widget.EditText(activity);
                        input.setHint(activity.getString(R.string.enter_custom_message));

                        // A missing key yields the empty default, so the field starts blank the
                        // first time.
                        String lastCustom = prefs.getString("last_user_custom_message", "");
                        input.setText(lastCustom != null ? lastCustom : "");

                        new android.app.AlertDialog.Builder(activity)
                                .setTitle(activity.getString(R.string.option_custom_sms))
                                .setView(input)
                                .setPositiveButton(activity.getString(R.string.ok),
                                        new CustomSmsClickListener(input, prefs, activity, 1))
                                .setNegativeButton(activity.getString(R.string.cancel), null)
                                .show();
                        break;

                    case 2:
                        // The literal NO_SMS is passed in place of message text for the no-SMS
                        // choice.
                        activity.toggleAllUnavailable("NO_SMS");
                        break;
                }
                break;
            case 1:
                ContactListActivity activity2 = (ContactListActivity) this.target;
                SharedPreferences prefs2 = activity2.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE);
                switch (option) {
                    case 0:
                        String msg = activity2.getString(R.string.standard_sms_message);
                        // The standard text is trimmed here as well and scheduled with wantsSms
                        // true.
                        activity2.showDatePicker(kotlin.text.StringsKt.trim(msg).toString(), true);
                        break;
                    case 1:
                        android.widget.EditText input = new android.widget.EditText(activity2);
                        input.setHint(activity2.getString(R.string.enter_custom_message));

                        String lastCustom;
                        lastCustom = prefs2.getString("last_user_custom_message", "");

                        if (lastCustom == null) lastCustom = "";
                        input.setText(lastCustom);

                        new android.app.AlertDialog.Builder(activity2)
                                .setTitle(activity2.getString(R.string.option_custom_sms))
                                .setView(input)
                                .setPositiveButton(activity2.getString(R.string.ok),
                                        new CustomSmsClickListener(input, prefs2, activity2, 0))
                                .setNegativeButton(activity2.getString(R.string.cancel), null)
                                .show();
                        break;
                    case 2:
                        // A null message with wantsSms false schedules the action without any SMS
                        // text.
                        activity2.showDatePicker(null, false);
                        break;
                }
                break;
            default:
                return;
        }

    }
}
