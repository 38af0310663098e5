/*
 * Sends the calendar screen's analytics events through the program's tracker, each with no
 * parameters. Each public method names one event, and send adds the prefix, so sendReload is
 * logged as "Calendar_Reload".
 */
package ru.pelraro.ui.calendar

import android.content.Context
import ru.pelraro.analytics.AnalyticsTracker

/**
 * The calendar screen's analytics events ("Calendar_..."), through the program's tracker.
 */
class CalendarAnalytics(private val context: Context) {

    /**
     * The tracker is looked up from the context again on every event rather than held in a field.
     */
    private fun send(event: String) = AnalyticsTracker.from(context).trackEvent("Calendar_$event", emptyMap())

    /**
     * Method and event names differ in places: this one logs "Calendar_Opened", and
     * sendScreenClosed logs "Calendar_Closed".
     */
    fun sendCalendarOpened() = send("Opened")
    fun sendTasksOpened() = send("TasksOpened")
    fun sendErrorShown() = send("ErrorShown")
    fun sendWebAppError() = send("WebAppError")
    fun sendWebAppLoaded() = send("WebAppLoaded")
    fun sendDateSelected() = send("DateSelected")
    fun sendReload() = send("Reload")
    fun sendScreenClosed() = send("Closed")
    fun sendAgendaViewOpened() = send("AgendaView")
    fun sendCalendarViewOpened() = send("CalendarView")
    fun sendTasksViewOpened() = send("TasksView")
    fun sendDayViewOpened() = send("DayView")
    fun sendNewEventOpened() = send("NewEvent")
    fun sendNewTaskOpened() = send("NewTask")
    fun sendSettingsOpened() = send("Settings")
    fun sendLoadFailed() = send("LoadFailed")
}
