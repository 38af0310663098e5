package ru.pelraro.auth;

/**
 * How the program signs in to the mail service: through the Tornado API (access tokens) or the
 * legacy one (Mpop cookie, the default).
 */
public class AuthSettings {

    private static final AuthSettings INSTANCE = new AuthSettings();

    private volatile boolean tornado;

    public static AuthSettings get() {
        return INSTANCE;
    }

    public boolean isTornado() {
        return tornado;
    }

    public void setTornado(boolean tornado) {
        this.tornado = tornado;
    }
}
