package ru.pelraro.utils;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.MailApplication;

/**
 * The program's services by type: MailApplication registers them when it starts, and the code
 * looks them up through the application context.
 */
public class Locator {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static Locator from(Context context) {
        return ((MailApplication) context.getApplicationContext()).getLocator();
    }

    public static <T> T locate(Context context, Class<T> type) {
        return from(context).locate(type);
    }

    public <T> T locate(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            throw new IllegalStateException("No service registered for " + type.getName());
        }
        return type.cast(service);
    }

    public <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }
}
