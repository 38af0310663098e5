/*
 * Wraps Android's log with a per-class tag and a lowest level: getLog reads the class's LogConfig
 * at runtime, and each v, d, i, w or e call goes through write, which drops messages below that
 * level.
 */
package ru.pelraro.util.log;

/**
 * A class's log, configured by the @LogConfig on that class (else its simple name at level D),
 * written to Android's log.
 */
public class Log {

    private final String tag;
    private final Level level;

    private Log(String tag, Level level) {
        this.tag = tag;
        this.level = level;
    }

    public static Log getLog(Class<?> owner) {
        LogConfig config = owner.getAnnotation(LogConfig.class);
        return config == null ? new Log(owner.getSimpleName(), Level.D) : new Log(config.logTag(), config.logLevel());
    }

    public void v(String message) {
        write(Level.V, message, null);
    }

    public void d(String message) {
        write(Level.D, message, null);
    }

    public void d(String message, Throwable error) {
        write(Level.D, message, error);
    }

    public void i(String message) {
        write(Level.I, message, null);
    }

    public void w(String message) {
        write(Level.W, message, null);
    }

    public void w(String message, Throwable error) {
        write(Level.W, message, error);
    }

    public void e(String message) {
        write(Level.E, message, null);
    }

    public void e(String message, Throwable error) {
        write(Level.E, message, error);
    }

    private void write(Level messageLevel, String message, Throwable error) {
        // Levels compare by their Android priority, so a log set to W drops V, D and I: d("x")
        // writes nothing, while e("x") is printed.
        if (messageLevel.priority < level.priority) {
            return;
        }
        // With an error, its stack trace follows the message on a new line; String.valueOf prints
        // a null message as null.
        String text = error == null ? String.valueOf(message) : message + '\n' + android.util.Log.getStackTraceString(error);
        android.util.Log.println(messageLevel.priority, tag, text);
    }
}
