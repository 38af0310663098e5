package ru.pelraro.ui.calendar

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import java.util.Calendar
import park.hotm.email.app.R

/**
 * The calendar screen's bottom bar: a progress while the web app loads, the add button (a new
 * event in the calendar, a new task in the to-do list) and the menu of the web app's views, whose
 * day button shows the day the calendar is on.
 */
class CalendarBottomBar(private val activity: Activity, private val presenter: CalendarPresenter) {

    private val bar = LinearLayout(activity).apply { id = R.id.calendar_bottom_bar }
    private val progress = ProgressBar(activity).apply { id = R.id.calendar_bottom_bar_progress }
    private val addButton = button(R.id.calendar_add_button, activity.getString(R.string.calendar_add)) {
        if (presenter.isCalendarView()) presenter.onOpenNewEventView() else presenter.onOpenNewTaskView()
    }
    private val menu = LinearLayout(activity).apply { id = R.id.calendar_menu }
    private val dayButton = button(R.id.calendar_day_button, "") { presenter.onOpenDayView() }

    init {
        menu.addView(button(0, activity.getString(R.string.calendar_agenda)) { presenter.onOpenAgendaView() })
        menu.addView(dayButton)
        menu.addView(button(0, activity.getString(R.string.calendar_title)) { presenter.onOpenCalendarView() })
        menu.addView(button(0, activity.getString(R.string.tasks_title)) { presenter.onOpenTasksView() })
        menu.addView(button(0, activity.getString(R.string.calendar_settings)) { presenter.onOpenSettingsView() })
        bar.addView(progress)
        bar.addView(addButton)
        bar.addView(menu)
        hideButtons()
    }

    private fun button(id: Int, text: String, onClick: () -> Unit) = Button(activity).apply {
        if (id != 0) this.id = id
        this.text = text
        setOnClickListener { onClick() }
    }

    fun attach(root: RelativeLayout) {
        root.addView(bar, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) })
    }

    /** The progress in place of the buttons. */
    fun showLoading() {
        hideButtons()
        progress.visibility = View.VISIBLE
    }

    fun hideButtons() {
        progress.visibility = View.GONE
        addButton.visibility = View.GONE
        menu.visibility = View.GONE
    }

    fun showMenu() {
        menu.visibility = View.VISIBLE
    }

    fun showAddButton() {
        addButton.visibility = View.VISIBLE
    }

    fun update() {
        dayButton.text = Calendar.getInstance().apply { timeInMillis = presenter.getStartTime() }
                .get(Calendar.DAY_OF_MONTH).toString()
    }
}
