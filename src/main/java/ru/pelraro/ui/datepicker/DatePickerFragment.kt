/*
 * Shows a platform date picker preset to the day of the given start time and reports the pick to
 * the host activity. If the host does not implement Listener, the pick is dropped. The start time
 * and tab name travel in the fragment arguments that newInstance sets up, so they survive
 * re-creation.
 */
package ru.pelraro.ui.datepicker

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import java.util.Calendar
import java.util.Date

/**
 * Picks a day, starting on the given one; the host activity (a Listener) hears the pick with the
 * start day and the tab the picker was opened for.
 */
class DatePickerFragment : DialogFragment() {

    interface Listener {
        fun onDateSelected(startDate: Date, selectedDate: Date, tabName: String)
        fun onTabSelected(tab: String)
        fun onTabReselected(tab: String)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The arguments are required: a fragment not made by newInstance fails here.
        val start = arguments!!.getLong(ARG_START_TIME)
        val tabName = arguments!!.getString(ARG_TAB_NAME) ?: ""
        val day = Calendar.getInstance().apply { timeInMillis = start }
        return DatePickerDialog(activity!!, { _, year, month, dayOfMonth ->
            val selected = Calendar.getInstance().apply { timeInMillis = start; set(year, month, dayOfMonth) }
            (activity as? Listener)?.onDateSelected(Date(start), selected.time, tabName)
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
    }

    companion object {
        const val TAG = "date_picker"
        private const val ARG_START_TIME = "start_time"
        private const val ARG_TAB_NAME = "tab_name"

        fun newInstance(startTime: Long, tabName: String) = DatePickerFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_START_TIME, startTime)
                putString(ARG_TAB_NAME, tabName)
            }
        }
    }
}
