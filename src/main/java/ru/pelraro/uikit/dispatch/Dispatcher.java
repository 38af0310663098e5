package ru.pelraro.uikit.dispatch;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A screen's dispatcher of "leave the current mode" (such as a back press): the parts of the
 * screen that opened a mode (a text selection) listen and close it.
 */
public class Dispatcher {

    private static final Map<Activity, Dispatcher> DISPATCHERS = new WeakHashMap<>();

    private final List<Listener> listeners = new ArrayList<>();

    public interface Listener {
        void onDispatch();
    }

    public static synchronized Dispatcher from(Activity activity) {
        Dispatcher dispatcher = DISPATCHERS.get(activity);
        if (dispatcher == null) {
            dispatcher = new Dispatcher();
            DISPATCHERS.put(activity, dispatcher);
        }
        return dispatcher;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
