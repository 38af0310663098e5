/*
 * Keeps the current Configuration, built from the resources at construction, and hands it out to
 * any thread. setConfiguration replaces it and then has the nested observable post the new value
 * to each registered listener on that listener's own executor.
 */
package ru.pelraro;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import ru.pelraro.config.ConfigurationListener;
import ru.pelraro.mailbox.content.Configuration;

/**
 * Holds the screens' configuration and tells its observers when a new one is set.
 */
public class ConfigurationLocator {

    private final ConfigurationObservable observable = new ConfigurationObservable();
    /**
     * Volatile so that a configuration set on one thread is seen by getConfiguration on another.
     */
    private volatile Configuration configuration;

    public ConfigurationLocator(Context context) {
        configuration = new Configuration(context.getResources());
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        observable.notifyUpdated(configuration);
    }

    public ConfigurationObservable getConfigurationObservable() {
        return observable;
    }

    /**
     * Observers are held weakly, each with the executor it is called on.
     */
    public static class ConfigurationObservable {
        /**
         * With weak keys, a listener nobody else references is dropped without removeObserver.
         * Observing the same listener twice keeps one entry with the latest executor.
         */
        private final Map<ConfigurationListener, Executor> observers = new WeakHashMap<>();

        public synchronized void observe(Executor executor, ConfigurationListener observer) {
            observers.put(observer, executor);
        }

        public synchronized void removeObserver(ConfigurationListener observer) {
            observers.remove(observer);
        }

        synchronized void notifyUpdated(final Configuration configuration) {
            for (final Map.Entry<ConfigurationListener, Executor> entry : observers.entrySet()) {
                final ConfigurationListener observer = entry.getKey();
                // The configuration passed in is captured, so each observer gets the value of this
                // call even if another is set before the executor runs it.
                entry.getValue().execute(new Runnable() {
                    @Override
                    public void run() {
                        observer.onConfigurationUpdated(configuration);
                    }
                });
            }
        }
    }
}
