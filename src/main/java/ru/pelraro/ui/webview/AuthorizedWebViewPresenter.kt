package ru.pelraro.ui.webview

import android.content.Context

/**
 * The presenter of a web screen of the mail service: loads its start URL, signed in as the
 * account when authorization is required, and hands the page's navigations to its URL handlers.
 */
open class AuthorizedWebViewPresenter(
    val context: Context,
    private val interactor: WebViewInteractor,
    private val view: View,
    val login: String,
    val url: String,
    private val authorizationRequired: Boolean
) {

    interface View {
        fun showProgress(show: Boolean)
    }

    open fun initialize() {
        interactor.setLogin(if (authorizationRequired && login.isNotEmpty()) login else null)
        interactor.setPageListeners({ onPageFinished(it) }, { onPageLoadError(it) })
        interactor.setUrlHandlers(getUrlHandlers())
        loadUrlWithParams(url)
    }

    open fun onPageFinished(url: String) {
        view.showProgress(false)
    }

    open fun onPageLoadError(url: String?) {
        view.showProgress(false)
    }

    open fun getUrlHandlers(): List<WebViewUrlHandler> = emptyList()

    fun loadUrlWithParams(url: String) {
        view.showProgress(true)
        interactor.loadUrl(url)
    }
}
