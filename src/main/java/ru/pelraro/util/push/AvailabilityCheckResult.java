package ru.pelraro.util.push;

import android.content.Context;

/**
 * Whether a push service is available, and whether the user can make it so.
 */
public interface AvailabilityCheckResult {

    boolean isAvailable();

    boolean isUserRecoverable();

    void showUserRecoveryNotification(Context context);
}
