package ru.pelraro.utils;

/**
 * Joins selection arguments: the URI's arguments first, then the caller's. Either may be null.
 */
public final class SelectionArgs {

    private SelectionArgs() {
    }

    public static String[] join(String[] callerArgs, String[] uriArgs) {
        if (callerArgs == null || callerArgs.length == 0) {
            return uriArgs;
        }
        if (uriArgs == null || uriArgs.length == 0) {
            return callerArgs;
        }
        String[] joined = new String[uriArgs.length + callerArgs.length];
        System.arraycopy(uriArgs, 0, joined, 0, uriArgs.length);
        System.arraycopy(callerArgs, 0, joined, uriArgs.length, callerArgs.length);
        return joined;
    }
}
