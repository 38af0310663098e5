/*
 * Drives the calendar and tasks web app through the interactor and turns its events into view
 * updates. initialize registers listeners for back results, date changes, router states, errors
 * and web app readiness. Router states pass through applyState, which updates the toolbar and
 * bottom bar and sets isCalendarMode. Load failures on critical urls set hasLoadError, which keeps
 * later page-finished events from hiding the error until reload clears it. reloadCount counts back
 * presses, and startTime holds the last date reported by the web app.
 */
package ru.pelraro.ui.calendar

import android.content.Context
import android.net.Uri
import park.hotm.email.app.R
import ru.pelraro.config.ConfigProvider
import ru.pelraro.ui.webview.AuthorizedWebViewPresenter
import ru.pelraro.ui.webview.WebViewUrlHandler
import ru.pelraro.util.DarkThemeUtils
import ru.pelraro.utils.DeviceUtils
import ru.pelraro.utils.Locator
import ru.pelraro.utils.TimeUtils
import ru.pelraro.utils.mergeQueryParameters

private const val CALENDAR_TABS_NAME = "calendar_todo"

class CalendarPresenterImpl(
    context: Context,
    private val webViewInteractor: CalendarWebViewInteractor,
    private val view: CalendarPresenter.View,
    openCalendar: Boolean,
    private val analytics: CalendarAnalytics,
    login: String,
    url: String,
    authorizationRequired: Boolean
) :
    AuthorizedWebViewPresenter(context, webViewInteractor, view, login, url, authorizationRequired),
    CalendarPresenter {

    /**
     * Starts from openCalendar but is overwritten by applyState on every state, set true only for
     * AddButton.
     */
    private var isCalendarMode = openCalendar
    /**
     * Counts back presses since the last time the web app reported it could not go back.
     */
    private var reloadCount = 0
    /**
     * Set only for failed critical urls and cleared only by reload.
     */
    private var hasLoadError = false
    private val isTablet: Boolean = DeviceUtils.isTablet(context)
    /**
     * Starts at the current time and is replaced by the date-changed listener; onOpenDayView opens
     * this day.
     */
    private var startTime = TimeUtils.from(context).currentTimeMillis

    override fun getView(): CalendarPresenter.View = view

    override fun getWebViewInteractor(): CalendarWebViewInteractor = webViewInteractor

    override fun getTabName() = CALENDAR_TABS_NAME

    override fun getStartTime() = startTime

    private val criticalUrlConfig =
        Locator.from(context).locate(ConfigProvider::class.java).getConfiguration().getCalendarTodoConfig()

    /**
     * The view first gets the raw state and title, then the bottom bar is reset to loading or
     * empty before an add button or menu is added for the matching states.
     */
    private fun applyState(state: RouterState) {
        view.onRouterStateChanged(state)
        view.updateTitle(state.needCalendarItems, state.title(context))
        if (state.isLoading) {
            view.showBottomBarLoading()
        } else {
            view.hideBottomBarButtons()
        }

        if (state is RouterState.AddButton) {
            isCalendarMode = true
            view.showBottomBarAddButton()
        } else {
            isCalendarMode = false
        }

        if (state is RouterState.TasksView) {
            view.showBottomBarMenu()
        }

    }

    private fun applyDarkTheme() {
        if (DarkThemeUtils.isDarkThemeEnabled(context)) {
            webViewInteractor.setTheme(Theme.DARK.theme)
        } else {
            webViewInteractor.setTheme(Theme.LIGHT.theme)
        }
    }

    // The start url itself or any url matching the configured patterns counts as critical
    private fun isCriticalUrl(url: String): Boolean {
        // A pattern counts if it matches anywhere in the url, because find is used rather than
        // matches.
        return (this.url == url) || criticalUrlConfig.criticalUrlRegexps.firstOrNull { it.matcher(url).find() } != null
    }

    private fun showErrorWithText(title: String, description: String) {
        analytics.sendErrorShown()
        view.showError(title, description)
    }

    override fun onPageFinished(url: String) {
        // While a critical load error stands, finishing pages leaves the progress and the error
        // view untouched.
        if (!hasLoadError) {
            view.showProgress(false)
            view.onToolbarRefresh()
            view.hideError()
        }
    }

    override fun getUrlHandlers(): List<WebViewUrlHandler> {
        // The calendar handler is placed after the inherited ones, and a null url is never
        // handled.
        return super.getUrlHandlers() + object : WebViewUrlHandler {
            override fun canHandle(url: String?): Boolean {
                return url?.contains("calendar") ?: false
            }

            override fun handle(url: String?) {
                val uri = Uri.parse(url)
                val builder = Uri.Builder()
                builder.appendQueryParameter("noheader", "true")
                builder.appendQueryParameter("source", "webview")
                builder.appendQueryParameter("is_tablet", isTablet.toString())
                // The original uri's parameters are merged with noheader, source and is_tablet, so
                // a tablet gets is_tablet=true on the reloaded calendar url.
                val fullUrl = mergeQueryParameters(uri, builder.build()).toString()
                webViewInteractor.loadUrl(fullUrl)
            }
        }
    }

    override fun initialize() {
        super.initialize()
        webViewInteractor.setOnBackResultListener {
            // A true result closes the screen; a false one resets the back press count, so the
            // next press tries goBack again.
            if (it) {
                view.closeScreen()
            } else {
                reloadCount = 0
            }
        }
        webViewInteractor.setOnDateChangedListener { startTime ->
            this.startTime = startTime
            view.updateToolbarAndBottomBar()
        }
        webViewInteractor.setOnRouterStateChangedListener {
            applyState(it)
        }
        webViewInteractor.setOnErrorListener { title, message ->
            analytics.sendWebAppError()
            showErrorWithText(title, message)
        }
        webViewInteractor.setOnWebAppReadyListener {
            // Once the web app is ready, the login is passed as the email user parameter and the
            // theme is set from the system dark mode.
            val headers = mutableMapOf("email" to login)
            analytics.sendWebAppLoaded()
            webViewInteractor.setUserParams(headers)
            applyDarkTheme()
        }
    }

    override fun showInitialState() {
        if (isCalendarMode) {
            analytics.sendCalendarOpened()
            applyState(RouterState.CalendarView)
        } else {
            analytics.sendTasksOpened()
            applyState(RouterState.TasksView)
        }
    }

    override fun isCalendarView() = isCalendarMode

    override fun onDateSelected(time: Long) {
        analytics.sendDateSelected()
        webViewInteractor.openDay(time)
    }

    override fun reload() {
        hasLoadError = false
        analytics.sendReload()
        webViewInteractor.loadUrl(url)
    }


    // A second back press in a row closes the screen
    override fun onBackPressed() {
        // Pre-increment: the first press makes the count 1 and calls goBack; a second press, with
        // no reset in between, makes it 2 and closes.
        if (++reloadCount > 1) {
            analytics.sendScreenClosed()
            view.closeScreen()
        } else {
            webViewInteractor.goBack()
        }
    }

    override fun onOpenAgendaView() {
        analytics.sendAgendaViewOpened()
        webViewInteractor.openAgenda()
    }

    override fun onOpenCalendarView() {
        analytics.sendCalendarViewOpened()
        webViewInteractor.openCalendar()
    }

    override fun onOpenTasksView() {
        analytics.sendTasksViewOpened()
        webViewInteractor.openTasks()
    }

    override fun onOpenDayView() {
        analytics.sendDayViewOpened()
        webViewInteractor.openDay(startTime)
    }

    override fun onOpenNewEventView() {
        analytics.sendNewEventOpened()
        webViewInteractor.openNewEvent()
    }

    override fun onOpenNewTaskView() {
        analytics.sendNewTaskOpened()
        webViewInteractor.openNewTask()
    }

    override fun onOpenSettingsView() {
        analytics.sendSettingsOpened()
        webViewInteractor.openSettings()
    }

    override fun onPageLoadError(url: String?) {
        // Set only for a failed critical URL, so later onPageFinished calls do not clear
        // the error.
        if (url != null && isCriticalUrl(url)) hasLoadError = true
        // The flag is set before the superclass handles the failure, so any page-finished event it
        // triggers already sees the error.
        super.onPageLoadError(url)
        if (url != null && isCriticalUrl(url)) {
            val errorTitle = context.getString(R.string.internet_problem)
            // The message follows the mode at the moment of failure, tasks text for any state
            // other than AddButton.
            val errorMessage = if (isCalendarMode) {
                context.getString(R.string.calendar_load_failed)
            } else {
                context.getString(R.string.tasks_load_failed)
            }
            analytics.sendLoadFailed()
            showErrorWithText(errorTitle, errorMessage)
        }
    }

    override fun reloadWithTablet() {
        val builder = Uri.Builder()
        builder.appendQueryParameter("noheader", "true")
        builder.appendQueryParameter("source", "webview")
        builder.appendQueryParameter("is_tablet", isTablet.toString())
        // Adds the same three parameters as the calendar handler, but to the start url, and loads
        // through loadUrlWithParams.
        val fullUrl = mergeQueryParameters(Uri.parse(url), builder.build()).toString()
        loadUrlWithParams(fullUrl)
    }

    /**
     * The theme strings are what setTheme sends to the web app.
     */
    enum class Theme(val theme: String) {
        DARK("dark"),
        LIGHT("light")
    }

}
