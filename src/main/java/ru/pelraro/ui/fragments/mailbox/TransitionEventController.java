package ru.pelraro.ui.fragments.mailbox;

import java.util.HashSet;
import java.util.Set;

import ru.pelraro.logic.content.TransitionAccessEvent;

/**
 * Holds a fragment's screen transition while access events it started are open: an event opens
 * when it is accessed and closes when it completes. When the last open event closes, the listener
 * is told, so the transition can go on.
 */
public class TransitionEventController {

    public interface Listener {
        void onEventsCompleted();
    }

    private final Listener listener;
    private final Set<TransitionAccessEvent<?, ?, ?>> openEvents = new HashSet<>();

    public TransitionEventController(Listener listener) {
        this.listener = listener;
    }

    public void onEventAccessed(TransitionAccessEvent<?, ?, ?> event) {
        openEvents.add(event);
    }

    public void onEventCompleted(TransitionAccessEvent<?, ?, ?> event) {
        if (openEvents.remove(event) && openEvents.isEmpty()) {
            listener.onEventsCompleted();
        }
    }
}
