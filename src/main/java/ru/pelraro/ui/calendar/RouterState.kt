package ru.pelraro.ui.calendar

import android.content.Context
import park.hotm.email.app.R

/**
 * Where the calendar web app is, as it reports it by name: the calendar's views (an add button
 * for a new event), the to-do list (the menu), or a page still loading.
 */
sealed class RouterState(val needCalendarItems: Boolean, val isLoading: Boolean, private val titleRes: Int) {

    fun title(context: Context): String = context.getString(titleRes)

    open class AddButton(titleRes: Int = R.string.calendar_title) : RouterState(true, false, titleRes)

    object CalendarView : AddButton()

    object TasksView : RouterState(false, false, R.string.tasks_title)

    object Loading : RouterState(false, true, R.string.calendar_title)

    companion object {
        fun fromName(name: String?): RouterState? = when (name) {
            "calendar" -> CalendarView
            "tasks" -> TasksView
            "loading" -> Loading
            else -> null
        }
    }
}
