/*
 * Declares the calendar screen's presenter and the view it drives. The view extends the authorized
 * web view's view with updates for errors, the title, the bottom bar and the router state. The
 * presenter supplies the start time, tab name and current mode to the toolbar and bottom bar, and
 * takes their navigation commands.
 */
package ru.pelraro.ui.calendar

import ru.pelraro.ui.webview.AuthorizedWebViewPresenter

/**
 * The calendar and to-do web screen's presenter: the web app's router state, day and errors, the
 * screen's navigation commands and Back.
 */
interface CalendarPresenter {

    interface View : AuthorizedWebViewPresenter.View {
        fun hideError()
        fun showError(title: String, description: String)
        fun updateTitle(needCalendarItems: Boolean, title: String)
        fun closeScreen()
        fun showBottomBarLoading()
        fun hideBottomBarButtons()
        fun showBottomBarMenu()
        fun showBottomBarAddButton()
        fun updateToolbarAndBottomBar()
        fun onToolbarRefresh()
        fun onRouterStateChanged(routerState: RouterState)
    }

    fun getView(): View
    fun getWebViewInteractor(): CalendarWebViewInteractor
    fun getTabName(): String
    /**
     * Milliseconds since the epoch of the day being shown; the bottom bar's day button, the
     * toolbar subtitle and the date picker's starting day are all built from it.
     */
    fun getStartTime(): Long
    fun showInitialState()
    fun isCalendarView(): Boolean
    fun onDateSelected(time: Long)
    fun reload()
    fun onBackPressed()
    fun onOpenAgendaView()
    fun onOpenCalendarView()
    fun onOpenTasksView()
    fun onOpenDayView()
    fun onOpenNewEventView()
    fun onOpenNewTaskView()
    fun onOpenSettingsView()
    fun reloadWithTablet()
}
