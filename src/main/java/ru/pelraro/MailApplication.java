package ru.pelraro;

import android.app.Application;

import ru.pelraro.utils.Locator;

/**
 * The program's application object: creates the program's long-lived parts when the process
 * starts and hands them out through its Locator.
 */
public class MailApplication extends Application {

    private final Locator locator = new Locator();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public Locator getLocator() {
        return locator;
    }
}
