/*
 * Resolves the eight child views of one contact row once, when the holder is built, and keeps them
 * in final fields for later use.
 */
package com.zenrorio.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrorio.R;


public final class ContactViewHolder {
    public final Button setTimeButton;

    public final ImageView statusIcon;

    public final Button unavailableButton;

    public final TextView nameText;

    public final TextView phoneText;

    public final TextView emailText;

    public final ImageView contactImage;

    public final TextView statusUntilText;

    /**
     * Every lookup is cast to its widget type. An id missing from the layout leaves that field
     * null, and a view of another type makes the cast throw ClassCastException.
     */
    public ContactViewHolder(View view) {
        View nameView = view.findViewById(R.id.contactNameTextView);
        this.nameText = (TextView) nameView;
        View phoneView = view.findViewById(R.id.contactPhoneTextView);
        this.phoneText = (TextView) phoneView;
        View emailView = view.findViewById(R.id.contactEmailTextView);
        this.emailText = (TextView) emailView;
        View imageView = view.findViewById(R.id.contactImageView);
        this.contactImage = (ImageView) imageView;
        View statusIconView = view.findViewById(R.id.statusIcon);
        this.statusIcon = (ImageView) statusIconView;
        View unavailableView = view.findViewById(R.id.unavailableButton);
        this.unavailableButton = (Button) unavailableView;
        View setTimeView = view.findViewById(R.id.setTimeButton);
        this.setTimeButton = (Button) setTimeView;
        // This view is held apart from phoneText and emailText and shows the contact's status end
        // time.
        View statusUntilView = view.findViewById(R.id.contactStatusUntilTextView);
        this.statusUntilText = (TextView) statusUntilView;
    }
}
