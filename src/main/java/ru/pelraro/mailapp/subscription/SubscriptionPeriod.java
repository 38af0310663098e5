/*
 * Billing periods a subscription can have, each tied to a string resource id that getResId exposes
 * for showing the period's label.
 */
package ru.pelraro.mailapp.subscription;

import android.support.annotation.StringRes;

import park.hotm.email.app.R;

public enum SubscriptionPeriod {

    WEEK(R.string.subscription_period_week),
    MONTH(R.string.subscription_period_month),
    THREE_MONTHS(R.string.subscription_period_three_month),
    HALF_YEAR(R.string.subscription_period_half_year),
    YEAR(R.string.subscription_period_year),
    SEASON(R.string.subscription_period_season);

    private final int mResId;

    SubscriptionPeriod(@StringRes int resId) {
        mResId = resId;
    }

    public int getResId() {
        return mResId;
    }
}
