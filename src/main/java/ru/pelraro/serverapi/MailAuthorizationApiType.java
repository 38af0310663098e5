package ru.pelraro.serverapi;

/**
 * The mail service's sign-in APIs.
 */
public enum MailAuthorizationApiType {
    TORNADO {
        @Override
        public String create(TokenTypeFactory factory) {
            return factory.createTornadoTokenType();
        }
    },
    LEGACY {
        @Override
        public String create(TokenTypeFactory factory) {
            return factory.createLegacyTokenType();
        }
    };

    public abstract String create(TokenTypeFactory factory);
}
