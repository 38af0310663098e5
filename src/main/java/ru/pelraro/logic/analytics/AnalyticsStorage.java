package ru.pelraro.logic.analytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsTracker;

/**
 * Analytics events kept until they are flushed to the program's tracker, which records them;
 * nothing is sent elsewhere.
 */
public class AnalyticsStorage {

    private static class Event {
        final String name;
        final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = new LinkedHashMap<>(params);
        }
    }

    private final AnalyticsTracker tracker;
    private final List<Event> events = new ArrayList<>();

    public AnalyticsStorage(AnalyticsTracker tracker) {
        this.tracker = tracker;
    }

    public synchronized void add(String name, Map<String, String> params) {
        events.add(new Event(name, params));
    }

    /**
     * Hands the stored events to the tracker, oldest first, and empties the storage. Returns how
     * many there were.
     */
    public int flush() {
        List<Event> taken;
        synchronized (this) {
            taken = new ArrayList<>(events);
            events.clear();
        }
        for (Event event : taken) {
            tracker.logEvent(event.name, event.params);
        }
        return taken.size();
    }
}
