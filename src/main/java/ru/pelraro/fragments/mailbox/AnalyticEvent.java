package ru.pelraro.fragments.mailbox;

/**
 * Analytics events of the mail view that are sent once per mail.
 */
public enum AnalyticEvent {
    MESSAGE_VIEW_SCROLL("MessageView_Scroll"),
    MESSAGE_VIEW_SMART_REPLY_SHOWN("MessageView_SmartReplyShown");

    private final String name;

    AnalyticEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
