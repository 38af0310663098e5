package com.nobu_games.android.view.web;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the mail container's scroll position to listeners registered by position (the toolbar,
 * the ad blocks, the message). A listener that answers DONE is dropped.
 */
public class ScrollRegistry {

    public enum Position {
        TOOLBAR, MESSAGE_SHOWED, TOP_AD_BLOCK, BOTTOM_AD_BLOCK, ITALIA_AD
    }

    public enum ListenerState {
        LISTENING, DONE
    }

    public interface OnScrollListener {
        ListenerState onScrolled(MailMessageContainer view, int scrollX, int scrollY);
    }

    private final Map<Position, List<OnScrollListener>> listeners = new EnumMap<>(Position.class);

    public void register(Position position, OnScrollListener listener) {
        List<OnScrollListener> list = listeners.get(position);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(position, list);
        }
        list.add(listener);
    }

    public void unregister(Position position) {
        listeners.remove(position);
    }

    /** Tells every listener the container's current scroll position. */
    public void invalidate(MailMessageContainer view) {
        onScrolled(view, view.getScrollX(), view.getScrollContainerY());
    }

    public void onScrolled(MailMessageContainer view, int scrollX, int scrollY) {
        for (List<OnScrollListener> list : listeners.values()) {
            for (OnScrollListener listener : new ArrayList<>(list)) {
                if (listener.onScrolled(view, scrollX, scrollY) == ListenerState.DONE) {
                    list.remove(listener);
                }
            }
        }
    }
}
