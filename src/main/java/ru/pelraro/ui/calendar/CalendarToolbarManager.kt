package ru.pelraro.ui.calendar

import android.app.Activity
import android.support.v4.app.FragmentManager
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import java.text.DateFormat
import java.util.Date
import ru.pelraro.ui.datepicker.DatePickerFragment

/**
 * The calendar screen's toolbar: the web app's title and, where the calendar's items are shown,
 * the day it shows as subtitle; a tap on the toolbar then opens the date picker.
 */
class CalendarToolbarManager(
    activity: Activity,
    toolbar: Toolbar,
    toolbarId: Int,
    private val presenter: CalendarPresenter,
    private val actionBar: ActionBar,
    private val fragmentManager: FragmentManager
) {

    private var needCalendarItems = false
    private var title = ""

    init {
        toolbar.setOnClickListener {
            if (needCalendarItems && fragmentManager.findFragmentByTag(DatePickerFragment.TAG) == null) {
                DatePickerFragment.newInstance(presenter.getStartTime(), presenter.getTabName())
                        .show(fragmentManager, DatePickerFragment.TAG)
            }
        }
    }

    fun updateTitle(needCalendarItems: Boolean, title: String) {
        this.needCalendarItems = needCalendarItems
        this.title = title
        update()
    }

    fun update() {
        actionBar.title = title
        actionBar.subtitle = if (needCalendarItems) {
            DateFormat.getDateInstance(DateFormat.LONG).format(Date(presenter.getStartTime()))
        } else {
            null
        }
    }

    fun onPageFinished() = update()

    fun onRouterStateChanged(routerState: RouterState) = update()
}
