package ru.pelraro.ui.auth.qr

import android.content.Intent
import ru.pelraro.mailapp.SplashScreenActivity
import ru.pelraro.ui.SlideStackActivity

/**
 * Logs the web version of the mail service in by a scanned QR link, as one of the program's
 * accounts.
 */
interface QrWebLoginPresenter {

    fun start(intent: Intent)
    fun attachView(view: QrWebLoginView)
    fun onDetach()
    fun onAccountChosen(login: String)
    fun onAccountChoiceCancelled()

    interface QrWebLoginView {
        fun openLoginScreen()
        fun openChooseAccount(page: String, step: String)
        fun showExpiredAndExit(where: TargetScreen)
        fun showNetworkError(where: TargetScreen)
        fun openUrlInBrowser(url: String)
        fun dismiss()
        fun onLoginSuccess(login: String)
        fun showProgress()
        fun hideProgress()

        /** Where an outcome is shown: the main screen, or the start (sign-in) without an account. */
        enum class TargetScreen(private val activity: Class<*>) {
            MAIN(SlideStackActivity::class.java),
            LOGIN(SplashScreenActivity::class.java);

            fun targetActivity(): Class<*> = activity
        }
    }
}
