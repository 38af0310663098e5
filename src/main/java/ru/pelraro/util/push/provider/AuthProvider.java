/*
 * The way to get an account's service token, returned together with its TokenType, so that the
 * caller can tell an ACCESS_TOKEN from an MPOP_COOKIE.
 */
package ru.pelraro.util.push.provider;

/**
 * Gives the pusher the service token of an account.
 */
public interface AuthProvider {

    TokenResult getServiceToken(String userIdentifier);

    class TokenResult {

        public enum TokenType {
            ACCESS_TOKEN,
            MPOP_COOKIE
        }

        private final String token;
        private final TokenType tokenType;

        public TokenResult(String token, TokenType tokenType) {
            this.token = token;
            this.tokenType = tokenType;
        }

        public String getToken() {
            return token;
        }

        public TokenType getTokenType() {
            return tokenType;
        }
    }
}
