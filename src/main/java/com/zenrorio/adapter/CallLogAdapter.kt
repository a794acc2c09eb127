/*
 * Shows CallLogEntry items as rows of call_log_item in a list, with name, number, a short date and
 * time, and any sent message. Each row gets a stable id built from its phone or name plus its
 * timestamp. Ids in expandedItemIds mark rows whose message is shown in full on a highlight
 * background. Clicking a row that has a message finds its current position by id, toggles the id
 * in expandItem, and redraws the list. Errors in that redraw are logged and shown as a toast. Row
 * views are reused through a ViewHolder kept in the view tag.
 */
package com.zenrorio.adapter

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zenrorio.R
import com.zenrorio.model.CallLogEntry
import com.zenrorio.ui.MissedCallsActivity
import java.text.DateFormat
import java.util.Date

class CallLogAdapter(
    private val context: MissedCallsActivity,
    private val callLogs: List<CallLogEntry>
) : BaseAdapter() {

    private val showBadge: Boolean = true

    private val inflater = LayoutInflater.from(context)
    /**
     * One formatter is made once and reused for every row, so binding does not build a new one per
     * row.
     */
    private val dateFormat =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)

    // --- Stabile Item-IDs ---
    override fun hasStableIds(): Boolean = true

    override fun getItemId(position: Int): Long {
        val entry = callLogs[position]
        val phoneKey = (entry.phone ?: entry.name ?: "unknown")
        // The key falls back from phone to name to "unknown". Its Int hash times 31L becomes a
        // Long before the timestamp is added, so the product cannot overflow Int. For example, a
        // hash of 10 and a timestamp of 1000 give 1310.
        return (phoneKey.hashCode() * 31L) + entry.timestamp
    }

    override fun getCount(): Int = callLogs.size
    override fun getItem(position: Int): Any = callLogs[position]

    // Auswahl für Click-to-expand
    @JvmField
    val expandedItemIds = mutableSetOf<Long>()

    // Theme-/Highlight-Farben (einmalig lazy berechnen)
    private val defaultBgColor: Int by lazy {
        val tv = TypedValue()
        // The true argument resolves references. If the theme has no colorBackground the colour is
        // 0. If it points to a resource, that colour is loaded. Otherwise the raw value is used.
        val found = context.theme.resolveAttribute(android.R.attr.colorBackground, tv, true)
        when {
            !found -> 0
            tv.resourceId != 0 -> ContextCompat.getColor(context, tv.resourceId)
            else -> tv.data
        }
    }
    private val highlightBgColor: Int by lazy {
        ContextCompat.getColor(context, R.color.alphabet_highlight)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        // New rows are inflated and their views looked up once. Reused rows get their holder back
        // from the tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.call_log_item, parent, false)
            holder = ViewHolder(
                view.findViewById(R.id.nameView),
                view.findViewById(R.id.phoneView),
                view.findViewById(R.id.timeView),
                view.findViewById(R.id.messageView),
                view.findViewById(R.id.blockedBadge)
            )
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val call = callLogs[position]

        // Name/Phone/Date (mit soften Fallbacks)
        val displayName = call.name?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.unknown_contact_name)
        holder.nameView.text = displayName

        val phoneText = call.phone?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.unknown_number_display)
        holder.phoneView.text = phoneText

        val timeText = dateFormat.format(Date(call.timestamp))
        holder.timeView.text = timeText

        // Nachricht (getrimmt)
        val msg = call.messageSent?.trim().orEmpty()
        // A message of only "-" counts as no message, the same as null or blank.
        val hasMessage = msg.isNotEmpty() && msg != "-"
        // Both visibility and text are set in each branch, because a reused view still carries the
        // previous row's state.
        with(holder.messageView) {
            if (hasMessage) {
                visibility = View.VISIBLE
                text = msg
            } else {
                visibility = View.GONE
                text = ""
            }
        }

        // Badge (optional)
        holder.blockedBadge?.visibility = if (showBadge) View.VISIBLE else View.GONE

        // Klick-zum-Erweitern + Hintergrund
        val itemId = getItemId(position)
        // The row is looked up by id, not by position, so its expanded state stays with the entry.
        val isExpanded = itemId in expandedItemIds
        if (hasMessage) {
            if (isExpanded) {
                holder.messageView.apply {
                    maxLines = Int.MAX_VALUE
                    ellipsize = null
                }
                view.setBackgroundColor(highlightBgColor)
            } else {
                holder.messageView.apply {
                    maxLines = 2
                    ellipsize = android.text.TextUtils.TruncateAt.END
                }
                view.setBackgroundColor(defaultBgColor)
            }
            // The listener stores the id rather than the position, because a recycled view may
            // later show another row.
            view.setOnClickListener(ItemSelectionListener(this, itemId))
        } else {
            holder.messageView.apply {
                maxLines = 2
                ellipsize = android.text.TextUtils.TruncateAt.END
            }
            view.setBackgroundColor(defaultBgColor)
            // Rows without a message drop any old listener, so clicking them does nothing.
            view.setOnClickListener(null)
        }

        return view
    }

    // Erweiterung togglen + riskante UI-Operation sicher durchführen
    private fun expandItem(position: Int) {
        val itemId = getItemId(position)
        // Each call flips the id: a first click adds it and a second removes it.
        // notifyDataSetChanged then rebinds the rows so getView applies the new state.
        if (itemId in expandedItemIds) expandedItemIds.remove(itemId) else expandedItemIds.add(itemId)
        runInSafeScope { notifyDataSetChanged() }
    }

    // Safe-Runner für UI-/State-Änderungen
    private inline fun runInSafeScope(block: () -> Unit) {
        // A failure is logged and reported with a toast instead of being thrown.
        runCatching { block() }
            .onFailure {
                android.util.Log.e("CallLogAdapter", "Error in safe scope operation", it)
                android.widget.Toast.makeText(
                    context,
                    "Aktion konnte nicht ausgeführt werden, versuche erneut.",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
    }

    // Hält die Views eines Listeneintrags
    private class ViewHolder(
        val nameView: TextView,
        val phoneView: TextView,
        val timeView: TextView,
        val messageView: TextView,
        val blockedBadge: TextView?
    )

    // Klick-Listener für Erweiterung
    private data class ItemSelectionListener(
        private val adapter: CallLogAdapter,
        private val itemId: Long
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // This searches the current list for the first entry with the stored id. If none
            // matches, the result is -1 and nothing is toggled.
            val position = adapter.callLogs.indices
                .indexOfFirst { adapter.getItemId(it) == itemId }
            if (position != -1) adapter.expandItem(position)
        }
    }
}
