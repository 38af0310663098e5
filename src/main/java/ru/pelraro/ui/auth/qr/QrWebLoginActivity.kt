/*
 * Runs the screen side of a QR-code web login: a full-screen spinner stays up while a
 * QrWebLoginPresenter drives the flow and calls back into this activity through the QrWebLoginView
 * methods. On a fresh start the presenter is created and started with the launch Intent; after a
 * configuration change the retained presenter is taken back and re-attached. Account selection
 * goes out to ChooseAccountActivity and comes back through onActivityResult to the presenter.
 * Success, expiry, network error and the no-accounts case each start another activity, pass it an
 * ActivityCallback that shows the matching popup, and finish this one.
 */
package ru.pelraro.ui.auth.qr

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity
import park.hotm.email.app.R
import ru.pelraro.mailapp.SplashScreenActivity
import ru.pelraro.portal.PortalConfig
import ru.pelraro.ui.ActivityCallback
import ru.pelraro.ui.CustomToolbar
import ru.pelraro.ui.RequestCode
import ru.pelraro.ui.SlideStackActivity
import ru.pelraro.ui.auth.qr.popup.QrExpiredMessage
import ru.pelraro.ui.auth.qr.popup.NetworkErrorMessage
import ru.pelraro.ui.auth.qr.popup.NoAccountsMessage
import ru.pelraro.ui.auth.qr.popup.SuccessMessage
import ru.pelraro.ui.fragments.view.toolbar.manager.ToolbarBinder
import ru.pelraro.ui.fragments.view.window.SystemBarsStyler
import ru.pelraro.ui.portal.MailPortalActivity
import ru.pelraro.ui.settings.ChooseAccountActivity
import ru.pelraro.util.reporter.ErrorReporter
import ru.pelraro.util.reporter.details.report.ErrorReport
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.Log
import ru.pelraro.util.log.LogConfig
import ru.pelraro.utils.Locator
import ru.pelraro.webcomponent.chrometabs.ChromeTabBuilder
import ru.pelraro.webcomponent.chrometabs.OpenMode

@LogConfig(logLevel = Level.D, logTag = "QrWebLoginActivity")
internal class QrWebLoginActivity : AppCompatActivity(), QrWebLoginPresenter.QrWebLoginView {

    companion object {
        private val logger = Log.getLog(QrWebLoginActivity::class.java)
        private fun logStateOnError(activity: QrWebLoginActivity, e: UninitializedPropertyAccessException, report: ErrorReport) {
            "Presenter initialized=${activity::presenter.isInitialized} loadingView=${activity.loadingView} Thread=${Thread.currentThread()} \n $e"
        }
    }

    private lateinit var presenter: QrWebLoginPresenter
    private lateinit var loadingView: View

    /**
     * Builds the whole content view: a frame filling the window with one centered ProgressBar, so
     * showProgress and hideProgress toggle the entire visible screen.
     */
    private fun createLoadingView(): View {
        return FrameLayout(this, null, 0).apply {
            layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            addView(ProgressBar(this@QrWebLoginActivity),
                    FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER))
        }
    }

    /**
     * The callback travels in the Intent under "extra_callback". Calling finish right after
     * starting the target removes this screen, so Back does not return to the finished login flow.
     */
    private fun startActivityAndFinish(target: Class<*>, activityCallback: ActivityCallback) {
        startActivity(Intent(this, target).apply {
            putExtra("extra_callback", activityCallback)
        })
        finish()
    }

    override fun openLoginScreen() {
        startActivityAndFinish(SplashScreenActivity::class.java, ShowNoAccountsPopup())
    }

    /**
     * Results come back in onActivityResult under the CHOOSE_ACCOUNT request code.
     */
    override fun openChooseAccount(page: String, step: String) {
        val intent = Intent(this, ChooseAccountActivity::class.java).apply {
            putExtra(getString(R.string.extra_action), ChooseAccountActivity.Action.QR.name)
            putExtra(getString(R.string.should_filter_domains), false)
            putExtra("extra_page", page)
            putExtra("allow_single_choose", true)
            putExtra("toolbar_text", " ")
            putExtra("step", step)
            putExtra("header_text", getString(R.string.qr_choose_account))
        }
        startActivityForResult(intent, RequestCode.CHOOSE_ACCOUNT.id())
    }

    override fun showExpiredAndExit(where: QrWebLoginPresenter.QrWebLoginView.TargetScreen) {
        startActivityAndFinish(where.targetActivity(), ShowQrExpiredPopup())
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is set because the tab is opened from the application context rather
     * than this activity. Any failure only shows a generic error toast and leaves this activity
     * running.
     */
    override fun openUrlInBrowser(url: String) {
        try {
            ChromeTabBuilder(url)
                    .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .withOpenMode(OpenMode.CUSTOM_TAB)
                    .open(applicationContext)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show()
        }
    }

    override fun dismiss() {
        finish()
    }

    override fun onLoginSuccess(login: String) {
        // Selects the post-login home screen: MailPortalActivity when the portal is enabled,
        // otherwise SlideStackActivity. The target then receives a callback carrying the login for
        // the success popup.
        startActivityAndFinish(if (Locator.locate(this, PortalConfig::class.java).isPortalEnabled()) {
            MailPortalActivity::class.java
        } else {
            SlideStackActivity::class.java
        }, ShowSuccessPopup(login))
    }

    override fun hideProgress() {
        loadingView.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.CHOOSE_ACCOUNT.id()) {
            // A non-OK result or a missing Intent counts as a cancelled choice and is handled in
            // the else branch.
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    showProgress()
                    // The chosen login is required. If the extra is absent, the code throws a
                    // NullPointerException, which the catch below does not handle.
                    val accountLogin = data.getStringExtra(ChooseAccountActivity.ACCOUNT_LOGIN)!!
                    presenter.onAccountChosen(accountLogin)
                } catch (e: UninitializedPropertyAccessException) {
                    logger.e("Presenter initialized=${this::presenter.isInitialized} loadingView=$loadingView Thread=${Thread.currentThread()}", e)
                    ErrorReporter.create(this, "QrWebLoginActivity").send("Can't access to presenter") { report ->
                        logStateOnError(this, e, report)
                    }
                    // The exception is rethrown after being logged and reported, so the failure
                    // still surfaces rather than leaving the screen stuck on the spinner.
                    throw e
                }
            } else {
                // The presenter is told about the cancellation before the activity closes.
                presenter.onAccountChoiceCancelled()
                finish()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The loading view is created before the presenter is started or re-attached, so the
        // presenter's showProgress and hideProgress calls always have a view to act on.
        loadingView = createLoadingView()
        setContentView(loadingView)
        // The presenter is built anew when either value is null. One case is a restored state with
        // nothing retained, as after the process is recreated; then the flow starts again from the
        // launch Intent.
        if (savedInstanceState == null || lastCustomNonConfigurationInstance == null) {
            presenter = QrWebLoginPresenterImpl(applicationContext, this)
            presenter.start(intent)
        } else {
            presenter = (lastCustomNonConfigurationInstance as QrWebLoginPresenter)
            presenter.attachView(this)
        }
        ToolbarBinder()
                .bind(this, CustomToolbar(this))
        SystemBarsStyler.style(this)

    }

    /**
     * The presenter is detached on every destroy, including rotation, and is re-attached to the
     * new instance in onCreate via attachView.
     */
    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * Keeps the presenter alive across configuration changes so the login flow is not restarted.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? {
        return presenter
    }

    override fun showProgress() {
        loadingView.visibility = View.VISIBLE
    }

    override fun showNetworkError(where: QrWebLoginPresenter.QrWebLoginView.TargetScreen) {
        startActivityAndFinish(where.targetActivity(), ShowNetworkErrorPopup())
    }

    /**
     * Each of these callbacks shows exactly one popup, through PopupDisplayer, in whichever
     * activity runs perform.
     */
    internal class ShowQrExpiredPopup : ActivityCallback {
        override fun perform(activity: FragmentActivity) {
            PopupDisplayer.show(activity, QrExpiredMessage.create())
        }
    }

    internal class ShowNoAccountsPopup : ActivityCallback {
        override fun perform(activity: FragmentActivity) {
            PopupDisplayer.show(activity, NoAccountsMessage.create())
        }
    }

    /**
     * The login is stored as a field so the success popup can name the account after the activity
     * switch.
     */
    internal class ShowSuccessPopup(val login: String) : ActivityCallback {
        override fun perform(activity: FragmentActivity) {
            PopupDisplayer.show(activity, SuccessMessage.create(login))
        }
    }

    internal class ShowNetworkErrorPopup : ActivityCallback {
        override fun perform(activity: FragmentActivity) {
            PopupDisplayer.show(activity, NetworkErrorMessage.create())
        }
    }
}
