package ru.pelraro.registration.validator;

import android.content.Context;

/**
 * Checks one piece of user input and gives a result: OK, or an error with its message.
 */
public abstract class UserDataValidator<T> {

    public abstract Result getValidationResult(T data);

    public interface Result {
        boolean isError();

        String getErrorMessage(Context context);
    }

    public static class OkResult implements Result {
        @Override
        public boolean isError() {
            return false;
        }

        @Override
        public String getErrorMessage(Context context) {
            return null;
        }
    }

    /** An error whose message is a string resource. */
    public static class ResStrResult implements Result {
        private final int message;

        public ResStrResult(int message) {
            this.message = message;
        }

        public int getMessageRes() {
            return message;
        }

        @Override
        public boolean isError() {
            return true;
        }

        @Override
        public String getErrorMessage(Context context) {
            return context.getString(message);
        }
    }
}
