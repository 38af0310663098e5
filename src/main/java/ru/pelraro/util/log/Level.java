package ru.pelraro.util.log;

/**
 * Log levels, most verbose first; a logger writes the messages at or above its level.
 */
public enum Level {
    V(android.util.Log.VERBOSE),
    D(android.util.Log.DEBUG),
    I(android.util.Log.INFO),
    W(android.util.Log.WARN),
    E(android.util.Log.ERROR);

    final int priority;

    Level(int priority) {
        this.priority = priority;
    }
}
