package ru.pelraro.logic.content.impl;

import android.content.Context;

import ru.pelraro.arbiter.RequestArbiter;

/**
 * Account notifications of the data manager (kept for its subclasses, which get it as
 * notificationHelper). It runs its work on the given arbiter; nothing in the program asks it for
 * anything yet, so it has no members beyond its constructor.
 */
class AccountNotificationHelper {
    private final Context context;
    private final RequestArbiter arbiter;

    AccountNotificationHelper(Context context, RequestArbiter arbiter) {
        this.context = context;
        this.arbiter = arbiter;
    }
}
