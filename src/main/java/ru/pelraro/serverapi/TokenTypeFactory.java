package ru.pelraro.serverapi;

/**
 * The account manager's token type of each sign-in API: the legacy session (Mpop cookie) is the
 * one the program stores at sign-in.
 */
public class TokenTypeFactory {

    public String createTornadoTokenType() {
        return "ru.pelraro.access_token";
    }

    public String createLegacyTokenType() {
        return "ru.pelraro";
    }
}
