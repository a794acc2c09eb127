/*
 * Binds a mutable list of Contact objects to item_contact rows for a list view, caching each row's
 * child views in a ContactViewHolder kept in the row's tag so recycled rows skip re-inflation.
 * getView rebinds every field on each call, and markUnavailable changes a contact, writes it
 * through ContactStatusManager and calls notifyDataSetChanged so the rows redraw. Row buttons get
 * ActionClickListener instances built with codes 0 and 1, and showSmsChoiceDialog hands its choice
 * to an OptionClickListener. A main-looper handler re-enables views after runDebounced.
 */
package com.zenrorio.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.zenrorio.R
import com.zenrorio.model.Contact
import com.zenrorio.repository.ContactStatusManager
import java.text.DateFormat
import java.util.Date
import androidx.tracing.Trace

class ContactAdapter(
    @JvmField val context: Context,
    contacts: ArrayList<Contact>,
    showExtras: Boolean,
) : BaseAdapter() {
    private val contacts: MutableList<Contact>
    private val handler = Handler(Looper.getMainLooper())
    @JvmField val prefs = context.getSharedPreferences("custom_messages", Context.MODE_PRIVATE)
    private val showExtras = showExtras

    var items: List<Contact>? = null

    init {
        // A passed ArrayList is always a MutableList, so the adapter keeps the caller's list
        // itself rather than a copy, and changes to either are seen by both.
        this.contacts = if (contacts is MutableList<*>) contacts else ArrayList(contacts)
    }

    fun showSmsChoiceDialog(contact: Contact, until: Long?) {
        val options = arrayOf<CharSequence>(
            this.context.getString(R.string.option_standard_sms),
            this.context.getString(R.string.option_custom_sms),
            this.context.getString(R.string.option_no_sms),
        )
        // The three options are listed in a fixed order, so the index the listener receives
        // depends on this array's order.
        AlertDialog.Builder(this.context).setTitle(this.context.getString(R.string.choose_sms_title))
            .setItems(options, OptionClickListener(this, 0, contact, until)).show()
    }

    // Ignores repeated taps until the view is enabled again
    fun runDebounced(view: View, action: () -> Unit) {
        if (!view.isEnabled) {
            return
        }
        // Disabling before the action runs makes any tap that arrives during the action hit the
        // early return above.
        view.isEnabled = false
        try {
            action()
        } finally {
            // Runs in finally so the view is re-enabled 350 ms later on the main looper even when
            // the action throws.
            handler.postDelayed({ view.isEnabled = true }, 350L)
        }
    }

    fun appendSignature(message: String): String {
        val signature = this.context.getString(R.string.sms_signature)
        val trimmed = message.trim()
        // The check runs on the trimmed text, so a second call returns the same string: "Hi "
        // becomes "Hi\n\n" plus the signature, and calling again leaves it unchanged.
        return if (trimmed.endsWith(signature)) trimmed else trimmed + "\n\n" + signature
    }

    fun markUnavailable(contact: Contact, until: Long?, message: String) {
        // The literal "NO_SMS" is a marker value rather than message text; it turns SMS off and
        // clears any custom message.
        val wantsSms = message != "NO_SMS"
        contact.isUnavailable = true
        contact.unavailableUntil = until
        contact.wantsSms = wantsSms
        contact.customMessage = if (!wantsSms) null else message
        ContactStatusManager.updateContact(contact)
        // When the manager returns a different instance for this phone, copying the four fields
        // keeps it in step; when it is the same object the copies change nothing.
        val stored = ContactStatusManager.getContact(contact.phone)
        if (stored != null) {
            stored.isUnavailable = contact.isUnavailable
            stored.unavailableUntil = contact.unavailableUntil
            stored.wantsSms = contact.wantsSms
            stored.customMessage = contact.customMessage
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int = this.contacts.size

    override fun getItem(position: Int): Any = this.contacts.get(position)

    override fun getItemId(position: Int): Long {
        // Out-of-range positions fall back to the position as the ID instead of throwing.
        val contact = if (position >= 0 && position <= this.contacts.lastIndex) this.contacts.get(position) else null
        val phone = contact?.phone
        // The ID follows the phone number, not the row, which matches hasStableIds returning true.
        return if (phone != null) phone.hashCode().toLong() else position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Must be matched by the endSection call before return; the section name includes the
        // position.
        Trace.beginSection("ContactAdapter.getView [$position]")

        val view: View
        val holder = if (convertView == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_contact, parent, false)
            val holder = ContactViewHolder(view)
            // Focusable buttons inside a list row take focus from the row and keep row item clicks
            // from firing, so both are made non-focusable once, at inflation.
            holder.unavailableButton.setFocusable(false)
            holder.unavailableButton.setFocusableInTouchMode(false)
            holder.setTimeButton.setFocusable(false)
            holder.setTimeButton.setFocusableInTouchMode(false)
            view.tag = holder
            holder
        } else {
            view = convertView
            convertView.tag as ContactViewHolder
        }

        val contact = this.contacts.get(position)
        holder.nameText.setText(contact.name)
        holder.phoneText.setText(contact.phone)

        holder.emailText.setText(contact.email)
        holder.emailText.setVisibility(if (contact.email.isNullOrBlank()) View.GONE else View.VISIBLE)

        // Every visual field is set on each bind because a recycled row still shows the previous
        // contact's values.
        holder.contactImage.setImageResource(R.mipmap.ic_launcher_round)
        holder.statusIcon.setImageResource(
            if (contact.isUnavailable) R.drawable.ic_unavailable else R.drawable.ic_available,
        )
        // The button label names the opposite of the current state: an unavailable contact gets
        // the reachable label.
        val statusText = if (contact.isUnavailable) {
            this.context.getString(R.string.reachable_button)
        } else {
            this.context.getString(R.string.unavailable_button)
        }
        holder.unavailableButton.setText(statusText)

        val visibility = if (this.showExtras) View.VISIBLE else View.GONE
        holder.setTimeButton.setVisibility(visibility)

        // Hidden when the contact is available or has no end time, so a recycled row never keeps a
        // stale date.
        if (!contact.isUnavailable || contact.unavailableUntil == null) {
            holder.statusUntilText.setVisibility(View.GONE)
        } else {
            holder.statusUntilText.setText(
                this.context.getString(
                    R.string.unavailable_until_format,
                    DateFormat.getDateTimeInstance().format(Date(contact.unavailableUntil!!)),
                ),
            )
            holder.statusUntilText.setVisibility(View.VISIBLE)
        }

        // Listeners are replaced on each bind so a recycled row acts on its current contact.
        holder.unavailableButton.setOnClickListener(ActionClickListener(0, this, contact))
        holder.setTimeButton.setOnClickListener(ActionClickListener(1, this, contact))
        Trace.endSection()
        return view
    }

    override fun hasStableIds(): Boolean = true
}
