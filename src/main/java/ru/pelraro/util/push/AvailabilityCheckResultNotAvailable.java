package ru.pelraro.util.push;

import android.content.Context;

/**
 * The push service is not available and the user can do nothing about it.
 */
public class AvailabilityCheckResultNotAvailable implements AvailabilityCheckResult {

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isUserRecoverable() {
        return false;
    }

    @Override
    public void showUserRecoveryNotification(Context context) {
    }
}
