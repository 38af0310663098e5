package ru.pelraro.setup

import android.accounts.Account
import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import ru.pelraro.auth.Authenticator

/**
 * The registry's component of web sessions: the factory of cookie kits that sign a web page in
 * as an account.
 */
class CookieKitComponent(context: Context) {
    val cookieKitFactory = CookieKitFactory(context.applicationContext)
}

class CookieKitFactory(private val context: Context) {
    fun create(login: String) = CookieKit(context, login)
}

/**
 * Sets the account's session token (the one stored at sign-in) as the "Mpop" cookie of a page's
 * host, as the mail service's web apps expect.
 */
class CookieKit(private val context: Context, private val login: String) {
    fun setCookies(url: String) {
        val token = Authenticator.getAccountManager(context)
                .peekAuthToken(Account(login, "park.hotm.email.app"), "ru.pelraro") ?: return
        val host = Uri.parse(url).host ?: return
        CookieManager.getInstance().setCookie(url, "Mpop=$token; domain=$host; path=/")
    }
}
