package ru.pelraro.ui.auth.qr

import android.content.Context
import android.content.Intent
import ru.pelraro.arbiter.RequestArbiter
import ru.pelraro.auth.Authenticator
import ru.pelraro.data.cmd.server.ConfirmQrLoginCommand
import ru.pelraro.mailbox.cmd.CommandCallback
import ru.pelraro.mailbox.cmd.CommandStatus
import ru.pelraro.mailbox.cmd.Schedulers
import ru.pelraro.ui.auth.qr.QrWebLoginPresenter.QrWebLoginView
import ru.pelraro.ui.auth.qr.QrWebLoginPresenter.QrWebLoginView.TargetScreen
import ru.pelraro.utils.Locator

/**
 * The QR link (its query parameter "code") is confirmed on the mail service for the only account,
 * or the one the user chooses among several; without an account the sign-in opens. A link
 * without a code is not a login: it opens in the browser. Outcomes reach the view attached then.
 */
class QrWebLoginPresenterImpl(private val context: Context, private var view: QrWebLoginView?) : QrWebLoginPresenter {

    private var code: String? = null

    override fun start(intent: Intent) {
        val link = intent.data
        code = link?.getQueryParameter("code")
        if (code.isNullOrEmpty()) {
            link?.let { view?.openUrlInBrowser(it.toString()) }
            view?.dismiss()
            return
        }
        val accounts = Authenticator.getAccountManager(context).getAccountsByType("park.hotm.email.app")
        when (accounts.size) {
            0 -> view?.openLoginScreen()
            1 -> confirm(accounts[0].name)
            else -> {
                view?.hideProgress()
                view?.openChooseAccount("qr_login", "choose_account")
            }
        }
    }

    override fun attachView(view: QrWebLoginView) {
        this.view = view
    }

    override fun onDetach() {
        view = null
    }

    override fun onAccountChosen(login: String) = confirm(login)

    override fun onAccountChoiceCancelled() {}

    private fun confirm(login: String) {
        val command = ConfirmQrLoginCommand(context, login, code!!)
        command.execute(Locator.locate(context, RequestArbiter::class.java)).observe(Schedulers.mainThread(), object : CommandCallback<Any>() {
            override fun onComplete() {
                val status = command.result
                when {
                    status is CommandStatus.OK<*> -> view?.onLoginSuccess(login)
                    status is CommandStatus.ERROR<*> && status.data == ConfirmQrLoginCommand.EXPIRED -> view?.showExpiredAndExit(TargetScreen.MAIN)
                    else -> view?.showNetworkError(TargetScreen.MAIN)
                }
            }
        })
    }
}
