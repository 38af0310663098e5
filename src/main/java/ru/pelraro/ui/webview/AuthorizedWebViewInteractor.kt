/*
 * Wraps a WebView so that a presenter first sets a login, page listeners and URL handlers, then
 * loads URLs through it. The constructor turns on JavaScript and installs a WebViewClient. That
 * client reads the current handlers and listener lambdas each time the WebView calls it, so later
 * setter calls take effect without a new client. Before each load, a non-null login has a cookie
 * kit from the factory set cookies for that URL; a null login loads the URL with no cookies set
 * here.
 */
package ru.pelraro.ui.webview

import android.webkit.WebView
import android.webkit.WebViewClient
import ru.pelraro.setup.CookieKitFactory

interface WebViewInteractor {
    fun setLogin(login: String?)
    fun setPageListeners(onPageFinished: (String) -> Unit, onPageLoadError: (String?) -> Unit)
    fun setUrlHandlers(handlers: List<WebViewUrlHandler>)
    fun loadUrl(url: String)
}

/**
 * Drives a web screen's WebView: loads URLs with the account's session cookies set, and tells
 * the presenter of finished pages, failed loads and navigations that a URL handler takes over.
 */
open class AuthorizedWebViewInteractor(protected val webView: WebView, private val cookieKitFactory: CookieKitFactory) :
        WebViewInteractor {

    /**
     * Null makes loadUrl skip the cookie step entirely.
     */
    private var login: String? = null
    private var onPageFinished: (String) -> Unit = {}
    private var onPageLoadError: (String?) -> Unit = {}
    private var urlHandlers: List<WebViewUrlHandler> = emptyList()

    init {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // Handlers are asked in list order, and the first whose canHandle accepts the URL
                // takes it. Returning false when none does lets the WebView load the URL itself;
                // returning true stops that load.
                val handler = urlHandlers.firstOrNull { it.canHandle(url) } ?: return false
                handler.handle(url)
                return true
            }


            override fun onPageFinished(view: WebView, url: String) = onPageFinished.invoke(url)

            @Deprecated("the main frame's load error")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) =
                    onPageLoadError.invoke(failingUrl)
        }
    }

    override fun setLogin(login: String?) {
        this.login = login
    }

    override fun setPageListeners(onPageFinished: (String) -> Unit, onPageLoadError: (String?) -> Unit) {
        this.onPageFinished = onPageFinished
        this.onPageLoadError = onPageLoadError
    }

    override fun setUrlHandlers(handlers: List<WebViewUrlHandler>) {
        urlHandlers = handlers
    }

    override fun loadUrl(url: String) {
        // A new cookie kit is made for every load, and its cookies are set before webView.loadUrl
        // is called.
        login?.let { cookieKitFactory.create(it).setCookies(url) }
        webView.loadUrl(url)
    }
}
