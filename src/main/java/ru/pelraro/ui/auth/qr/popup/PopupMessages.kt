/*
 * Describes QR-login popups as serializable pairs of title and text resources. Each factory object
 * builds the message for one outcome, and all of them share one title. Only the success message
 * passes an argument, the login, into its text.
 */
package ru.pelraro.ui.auth.qr.popup

import park.hotm.email.app.R
import java.io.Serializable

/**
 * A popup's title and text (string resources, the text formatted with the arguments).
 */
class PopupMessage(val titleRes: Int, val textRes: Int, vararg val textArgs: String) : Serializable

object QrExpiredMessage {
    fun create() = PopupMessage(R.string.qr_login_title, R.string.qr_login_expired)
}

object NoAccountsMessage {
    fun create() = PopupMessage(R.string.qr_login_title, R.string.qr_login_no_accounts)
}

object NetworkErrorMessage {
    fun create() = PopupMessage(R.string.qr_login_title, R.string.qr_login_network_error)
}

object SuccessMessage {
    fun create(login: String) = PopupMessage(R.string.qr_login_title, R.string.qr_login_success, login)
}
