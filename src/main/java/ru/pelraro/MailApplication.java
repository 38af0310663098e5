package ru.pelraro;

import android.app.Application;

/**
 * The program's application object: creates the program's long-lived parts when the process
 * starts.
 */
public class MailApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
