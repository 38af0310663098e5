package ru.pelraro.mailbox.cmd.sendmessage;

/**
 * Why a message is queued: to be sent now, saved as a draft, or sent at a chosen time.
 */
public enum SendMessageReason {
    NEW_MAIL, DRAFT, SCHEDULE
}
