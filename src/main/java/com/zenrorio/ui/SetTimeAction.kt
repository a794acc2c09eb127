/*
 * Collects a date, then a time, through two platform dialogs and hands the combined moment as
 * epoch milliseconds to the adapter's SMS choice dialog. Each dialog's listener starts the next
 * step, so the time picker opens only after a date is set.
 */
package com.zenrorio.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat
import com.zenrorio.model.Contact
import java.util.Calendar

/**
 * Lets the user pick a date and a time for a contact and passes the chosen moment to the adapter.
 */
class SetTimeAction(
    private val contact: Contact,
    private val adapter: ContactAdapter
) : () -> Unit {
    override fun invoke() {
        // Read once to seed both pickers, so the time picker defaults to the clock time when
        // invoke ran.
        val calendar = Calendar.getInstance()
        val dateListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            onDateSet(adapter, calendar, contact, year, month, dayOfMonth)
        }
        DatePickerDialog(
            adapter.context,
            dateListener,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun onDateSet(
        adapter: ContactAdapter,
        calendar: Calendar,
        contact: Contact,
        year: Int,
        month: Int,
        dayOfMonth: Int
    ) {
        val timeListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            onTimeSet(adapter, contact, year, month, dayOfMonth, hour, minute)
        }
        // Hour comes back as 0–23 whatever display format the device setting picks.
        TimePickerDialog(
            adapter.context,
            timeListener,
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(adapter.context)
        ).show()
    }

    private fun onTimeSet(
        adapter: ContactAdapter,
        contact: Contact,
        year: Int,
        month: Int,
        dayOfMonth: Int,
        hour: Int,
        minute: Int
    ) {
        // Seconds and milliseconds are zeroed so the result sits on the minute; month keeps the
        // picker's 0-based value, so 5 means June.
        val selectedCalendar = Calendar.getInstance().apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month)
            set(Calendar.DAY_OF_MONTH, dayOfMonth)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        adapter.showSmsChoiceDialog(contact, selectedCalendar.timeInMillis)
    }
}
