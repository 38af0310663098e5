package ru.pelraro.ui.webview

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.support.v7.app.AppCompatActivity
import park.hotm.email.app.R
import ru.pelraro.logic.content.impl.CommonDataManager

/**
 * A screen showing a web app of the mail service for the current account: the layout
 * authorized_web_view_activity (toolbar, WebView, progress), a presenter made by the subclass.
 * The extra "second_level_type" names the part of the web app to open.
 */
abstract class AbstractAuthorizedWebViewActivity<P : Any, I : WebViewInteractor> : AppCompatActivity(),
        AuthorizedWebViewPresenter.View {

    lateinit var presenter: P
        private set
    lateinit var webView: WebView
        private set

    val secondLevelType: String? get() = intent.getStringExtra(EXTRA_SECOND_LEVEL_TYPE)

    abstract fun createWebViewInteractor(webView: WebView): I

    abstract fun createPresenter(context: Context, webViewInteractor: I, login: String): P

    abstract fun setUpToolbar()

    open fun isAuthorizationRequired() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.authorized_web_view_activity)
        webView = findViewById<WebView>(R.id.web_view)
        val login = CommonDataManager.from(this).activeLogin ?: ""
        presenter = createPresenter(this, createWebViewInteractor(webView), login)
        setUpToolbar()
        (presenter as AuthorizedWebViewPresenter).initialize()
    }

    override fun showProgress(show: Boolean) {
        findViewById<ProgressBar>(R.id.web_view_progress).visibility = if (show) View.VISIBLE else View.GONE
    }

    companion object {
        const val EXTRA_SECOND_LEVEL_TYPE = "second_level_type"
    }
}
