package ru.pelraro.auth.request;

/**
 * Authorizing a new account: only its Result is used here, the login and the password the
 * account signs in with (see RegistrationByPhoneCmd).
 */
public final class AuthorizeRequestCommand {

    private AuthorizeRequestCommand() {
    }

    public static class Result {
        private final String login;
        private final String password;

        public Result(String login, String password) {
            this.login = login;
            this.password = password;
        }

        public String getLogin() {
            return login;
        }

        public String getPassword() {
            return password;
        }
    }
}
