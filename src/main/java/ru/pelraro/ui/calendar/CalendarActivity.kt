/*
 * Hosts the calendar and tasks web screen and connects its presenter to native widgets. The web
 * view interactor is built with a cookie kit factory, and the presenter gets this activity as both
 * context and view. The presenter's view callbacks go to the toolbar manager, the bottom bar or
 * the error view. The bottom bar is made in onCreate and the toolbar manager and error view in
 * setUpToolbar. onPostCreate then refreshes both bars and asks the presenter for its initial
 * state.
 */
package ru.pelraro.ui.calendar

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import android.widget.RelativeLayout
import java.util.Date
import park.hotm.email.app.R
import ru.pelraro.logic.navigation.UrlType
import ru.pelraro.march.pechkin.provide
import ru.pelraro.setup.CookieKitComponent
import ru.pelraro.ui.CustomToolbar
import ru.pelraro.ui.datepicker.DatePickerFragment
import ru.pelraro.ui.fragments.view.toolbar.manager.ToolbarBinder
import ru.pelraro.ui.webview.AbstractAuthorizedWebViewActivity
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.LogConfig

@LogConfig(
    logLevel = Level.D,
    logTag = "CalendarActivity"
)
class CalendarActivity : AbstractAuthorizedWebViewActivity<CalendarPresenter, CalendarWebViewInteractor>(),
        CalendarPresenter.View,
        DatePickerFragment.Listener {

    /**
     * Resolved on first use, so it must not be read before the layout holding this container is in
     * place.
     */
    private val rootContainer: RelativeLayout by lazy { findViewById<RelativeLayout>(R.id.web_view_root_container) }
    private lateinit var bottomBar: CalendarBottomBar
    private lateinit var errorView: CalendarErrorView

    private var toolbarManager: CalendarToolbarManager? = null

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_OPEN_TODO = "EXTRA_OPEN_TODO"
    }

    /**
     * Read from the intent on each access and throws when the extra is absent, so presenter
     * creation fails fast without a start url.
     */
    private val extraUrl: String get() = intent.getStringExtra(EXTRA_URL) ?: throw IllegalArgumentException("Extra url must not be null!")

    private val shouldOpenTodo: Boolean get() = intent.getBooleanExtra(EXTRA_OPEN_TODO, false) || (secondLevelType == UrlType.TODO.type)

    override fun createWebViewInteractor(webView: WebView): CalendarWebViewInteractor {
        val cookieKitFactory = application.provide(CookieKitComponent::class, CookieKitComponent::cookieKitFactory)
        return CalendarWebViewInteractorImpl(webView, cookieKitFactory)
    }

    override fun createPresenter(context: Context, webViewInteractor: CalendarWebViewInteractor, login: String): CalendarPresenter {
        // The negation becomes the presenter's openCalendar flag, so the screen starts in calendar
        // mode unless tasks were asked for.
        return CalendarPresenterImpl(this, webViewInteractor, this, !shouldOpenTodo, CalendarAnalytics(this), login, extraUrl, isAuthorizationRequired())
    }

    override fun hideError() = errorView.hide()

    override fun showError(title: String, description: String) = errorView.show(title, description)

    /**
     * Evaluates to Unit while the toolbar manager is still null, before setUpToolbar has run.
     */
    override fun updateTitle(needCalendarItems: Boolean, title: String) = toolbarManager?.updateTitle(needCalendarItems, title) ?: Unit

    override fun closeScreen() = finish()

    override fun showBottomBarLoading() = bottomBar.showLoading()

    override fun hideBottomBarButtons() = bottomBar.hideButtons()

    override fun showBottomBarMenu() = bottomBar.showMenu()

    override fun showBottomBarAddButton() = bottomBar.showAddButton()

    override fun setUpToolbar() {
        val toolbarView = findViewById<CustomToolbar>(com.vk.qr.R.id.toolbar)
        setSupportActionBar(toolbarView)
        val toolbarId = ToolbarBinder().bind(this, toolbarView)
        // The non-null assertion relies on setSupportActionBar having just been called with this
        // toolbar.
        toolbarManager = CalendarToolbarManager(this, toolbarView, toolbarId, presenter, supportActionBar!!, supportFragmentManager)
        errorView = CalendarErrorView(this, presenter, webView)
        errorView.attach(rootContainer)
    }

    /**
     * super is not called, so the presenter alone decides between navigating back in the page and
     * closing.
     */
    override fun onBackPressed() = presenter.onBackPressed()

    override fun onTabReselected(tab: String) {}

    override fun onTabSelected(tab: String) {}

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after setUpToolbar and onCreate have assigned the toolbar manager and bottom bar,
        // then lets the presenter apply its first router state.
        updateToolbarAndBottomBar()
        presenter.showInitialState()
    }

    override fun updateToolbarAndBottomBar() {
        toolbarManager?.update()
        bottomBar.update()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // bottomBar is lateinit and is read from onPostCreate, so it has to be assigned here.
        bottomBar = CalendarBottomBar(this, presenter)
        bottomBar.attach(rootContainer)
    }

    override fun onToolbarRefresh() {
        toolbarManager?.onPageFinished()
    }

    override fun onRouterStateChanged(routerState: RouterState) {
        toolbarManager?.onRouterStateChanged(routerState)
    }

    override fun onDateSelected(startDate: Date, selectedDate: Date, tabName: String) {
        // Only the selected date is forwarded, as epoch milliseconds; the start date and tab name
        // are ignored.
        presenter.onDateSelected(selectedDate.time)
    }
}
