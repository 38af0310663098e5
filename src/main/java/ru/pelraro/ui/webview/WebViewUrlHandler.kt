package ru.pelraro.ui.webview

/**
 * Takes over a navigation of a web screen's page: the first handler that can handle a URL does.
 */
interface WebViewUrlHandler {

    fun canHandle(url: String?): Boolean

    fun handle(url: String?)
}
