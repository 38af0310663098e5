package ru.pelraro.fragments.mailbox;

import android.content.Context;

/**
 * The context a mail view's parts are built with.
 */
public interface MailViewContext {

    Context getContext();

    class Default<T extends Context> implements MailViewContext {
        private final T context;

        public Default(T context) {
            this.context = context;
        }

        @Override
        public T getContext() {
            return context;
        }
    }
}
