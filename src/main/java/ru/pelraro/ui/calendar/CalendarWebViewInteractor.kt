/*
 * Drives the calendar web app inside a WebView in both directions. Commands are turned into
 * JavaScript calls on window.calendarApp. The page answers through a bridge registered as
 * "AndroidCalendar", whose methods run on the WebView's JavaScript thread and repost every
 * callback to the main thread. Each kind of callback has one replaceable listener that does
 * nothing until it is set, so events arriving before then are dropped.
 */
package ru.pelraro.ui.calendar

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import ru.pelraro.setup.CookieKitFactory
import ru.pelraro.ui.webview.AuthorizedWebViewInteractor
import ru.pelraro.ui.webview.WebViewInteractor

/**
 * Talks to the calendar web app: commands go to the page's window.calendarApp, and the page calls
 * back through the "AndroidCalendar" JavaScript interface (ready, router state, date changed,
 * errors, the result of goBack); its calls are handed on on the main thread.
 */
interface CalendarWebViewInteractor : WebViewInteractor {
    fun goBack()
    fun setTheme(theme: String)
    fun setUserParams(params: Map<String, String>)
    fun openDay(time: Long)
    fun openAgenda()
    fun openCalendar()
    fun openTasks()
    fun openNewEvent()
    fun openNewTask()
    fun openSettings()
    fun setOnBackResultListener(listener: (Boolean) -> Unit)
    fun setOnDateChangedListener(listener: (Long) -> Unit)
    fun setOnRouterStateChangedListener(listener: (RouterState) -> Unit)
    fun setOnErrorListener(listener: (String, String) -> Unit)
    fun setOnWebAppReadyListener(listener: () -> Unit)
}

class CalendarWebViewInteractorImpl(webView: WebView, cookieKitFactory: CookieKitFactory) :
        AuthorizedWebViewInteractor(webView, cookieKitFactory), CalendarWebViewInteractor {

    private val mainThread = Handler(Looper.getMainLooper())
    /**
     * Each listener starts as a no-op so the bridge can invoke it unconditionally; setting one
     * replaces the previous listener.
     */
    private var onBackResult: (Boolean) -> Unit = {}
    private var onDateChanged: (Long) -> Unit = {}
    private var onRouterStateChanged: (RouterState) -> Unit = {}
    private var onError: (String, String) -> Unit = { _, _ -> }
    private var onWebAppReady: () -> Unit = {}

    init {
        // Under WebView's rules the bridge object is visible only to pages loaded after this call.
        webView.addJavascriptInterface(Bridge(), "AndroidCalendar")
    }

    private fun call(function: String, vararg args: Any) {
        // Strings are quoted as JSON literals and other values use toString. So setTheme("dark")
        // runs window.calendarApp.setTheme("dark"), openDay(5000) runs openDay(5000), and a
        // JSONObject becomes an object literal.
        val params = args.joinToString(",") { if (it is String) JSONObject.quote(it) else it.toString() }
        // The null callback discards whatever the page's function returns; answers come back
        // through the bridge instead.
        webView.evaluateJavascript("window.calendarApp.$function($params)", null)
    }

    override fun goBack() = call("goBack")
    override fun setTheme(theme: String) = call("setTheme", theme)
    /**
     * The map is sent as one JSON object, with its keys and values as strings.
     */
    override fun setUserParams(params: Map<String, String>) = call("setUserParams", JSONObject(params))
    override fun openDay(time: Long) = call("openDay", time)
    override fun openAgenda() = call("openAgenda")
    override fun openCalendar() = call("openCalendar")
    override fun openTasks() = call("openTasks")
    override fun openNewEvent() = call("openNewEvent")
    override fun openNewTask() = call("openNewTask")
    override fun openSettings() = call("openSettings")

    override fun setOnBackResultListener(listener: (Boolean) -> Unit) { onBackResult = listener }
    override fun setOnDateChangedListener(listener: (Long) -> Unit) { onDateChanged = listener }
    override fun setOnRouterStateChangedListener(listener: (RouterState) -> Unit) { onRouterStateChanged = listener }
    override fun setOnErrorListener(listener: (String, String) -> Unit) { onError = listener }
    override fun setOnWebAppReadyListener(listener: () -> Unit) { onWebAppReady = listener }

    /** The page's calls, on the WebView's JavaScript thread. */
    inner class Bridge {
        @JavascriptInterface
        fun onReady() { mainThread.post { onWebAppReady.invoke() } }

        @JavascriptInterface
        fun onRouterStateChanged(name: String?) {
            // Null or unknown names are dropped here, so the listener only ever receives one of
            // the known states.
            val state = RouterState.fromName(name) ?: return
            mainThread.post { onRouterStateChanged.invoke(state) }
        }

        @JavascriptInterface
        fun onDateChanged(time: Long) { mainThread.post { onDateChanged.invoke(time) } }

        @JavascriptInterface
        fun onError(title: String?, message: String?) { mainThread.post { onError.invoke(title ?: "", message ?: "") } }

        @JavascriptInterface
        fun onBackResult(nothingToGoBackTo: Boolean) { mainThread.post { onBackResult.invoke(nothingToGoBackTo) } }
    }
}
