/*
 * Carries the flags and progress a send-status notification is built from; SendMailService creates
 * one for each notification it posts, fixing draft in the constructor and setting at most one
 * error flag through the chaining setters before handing it to NotificationType.build.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.support.v4.app.NotificationCompat;

/**
 * How a send-status notification looks: a draft or a mail, the progress of its upload, and after
 * an error whether it can be retried or edited, or needs a new sign-in.
 */
public class NotificationState {
    private final boolean draft;
    private int progress;
    /**
     * Progress starts at 0 of 100 until setProgress is called; both values are stored as given,
     * with no check that progress stays between 0 and the maximum.
     */
    private int maxProgress = 100;
    private CharSequence subText;
    private boolean retryable;
    private boolean editable;
    private boolean noAuthError;
    private NotificationCompat.Builder customBuilder;

    public NotificationState(boolean draft) {
        this.draft = draft;
    }

    public boolean isDraft() {
        return draft;
    }

    public int getProgress() {
        return progress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    /**
     * Each setter returns this so a state can be built in one expression, as in new
     * NotificationState(draft).setRetryable(true).
     */
    public NotificationState setProgress(int progress, int maxProgress) {
        this.progress = progress;
        this.maxProgress = maxProgress;
        return this;
    }

    public CharSequence getSubText() {
        return subText;
    }

    public NotificationState setSubText(CharSequence subText) {
        this.subText = subText;
        return this;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public NotificationState setRetryable(boolean retryable) {
        this.retryable = retryable;
        return this;
    }

    public boolean isEditable() {
        return editable;
    }

    public NotificationState setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public boolean isNoAuthError() {
        return noAuthError;
    }

    public NotificationState setNoAuthError(boolean noAuthError) {
        this.noAuthError = noAuthError;
        return this;
    }

    public NotificationCompat.Builder getCustomBuilder() {
        return customBuilder;
    }

    public NotificationState setCustomBuilder(NotificationCompat.Builder customBuilder) {
        this.customBuilder = customBuilder;
        return this;
    }
}
