/*
 * Looks up a stored auth token for a user through the account manager, choosing its kind from the
 * current authorization API. getServiceToken tries the access-token path first, then the cookie
 * path. It returns null when neither yields a non-blank value.
 */
package ru.pelraro.util.push.provider.impl

import android.accounts.Account
import android.content.Context

import ru.pelraro.auth.Authenticator
import ru.pelraro.auth.AuthSettings
import ru.pelraro.serverapi.MailAuthorizationApiType
import ru.pelraro.serverapi.TokenTypeFactory
import ru.pelraro.util.push.provider.AuthProvider
import ru.pelraro.util.push.provider.AuthProvider.TokenResult
import ru.pelraro.util.push.provider.AuthProvider.TokenResult.TokenType

class AuthProviderImpl(private val context: Context) : AuthProvider {

    private fun getAccessToken(userIdentifier: String): String? {
        return if (apiType == MailAuthorizationApiType.TORNADO) peekAuthToken(userIdentifier) else null
    }

    /**
     * Computed on each access, not cached, so a change in AuthSettings applies to the next lookup.
     */
    private val apiType: MailAuthorizationApiType
        get() = if (AuthSettings.get().isTornado()) MailAuthorizationApiType.TORNADO else MailAuthorizationApiType.LEGACY

    private fun getMpopCookie(userIdentifier: String): String? {
        return if (apiType == MailAuthorizationApiType.LEGACY) peekAuthToken(userIdentifier) else null
    }

    /**
     * The token type string depends on apiType, so the same account is queried for a different
     * token under each API.
     */
    private fun getTokenType(): String {
        return apiType.create(TokenTypeFactory())
    }

    /**
     * The login becomes the account name, paired with a fixed account type.
     */
    private fun peekAuthToken(login: String): String? {
        val account = Account(login, "park.hotm.email.app")
        return Authenticator.getAccountManager(context).peekAuthToken(account, getTokenType())
    }

    // Tornado API yields an access token, legacy API the Mpop cookie
    override fun getServiceToken(userIdentifier: String): TokenResult? {
        val accessToken = getAccessToken(userIdentifier)
        // A blank token counts as absent and falls through to the cookie branch. Since each helper
        // checks apiType, normally only one branch can find a token.
        if (!accessToken.isNullOrBlank()) {
            return TokenResult(accessToken, TokenType.ACCESS_TOKEN)
        } else {
            val mpopCookie = getMpopCookie(userIdentifier)
            return if (!mpopCookie.isNullOrBlank()) TokenResult(mpopCookie, TokenType.MPOP_COOKIE) else null
        }
    }
}
