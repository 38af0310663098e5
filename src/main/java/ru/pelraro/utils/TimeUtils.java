package ru.pelraro.utils;

/**
 * Where the program reads the time from, so a command can be given another clock.
 */
public class TimeUtils {

    public interface TimeProvider {
        long getCurrentTimeMillis();
    }

    public static class SystemTimeProvider implements TimeProvider {
        @Override
        public long getCurrentTimeMillis() {
            return System.currentTimeMillis();
        }
    }

    /** The clock of the program: the system's. */
    public static TimeProvider from(android.content.Context context) {
        return new SystemTimeProvider();
    }

    private TimeUtils() {
    }
}
