package ru.pelraro.fragments.mailbox;

import android.content.Context;

import park.hotm.email.app.R;

import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.utils.Locator;

/**
 * Services the screens share: the resource cache and the loader that fills it when the program
 * starts.
 */
public class MailboxServices {

    private final MailResources mailResources;
    private final StartupLoader startupLoader;

    public MailboxServices(Context context) {
        mailResources = new MailResources(context.getApplicationContext());
        startupLoader = new StartupLoader(mailResources);
    }

    public static MailboxServices from(Context context) {
        return Locator.from(context).locate(MailboxServices.class);
    }

    public MailResources getMailResources() {
        return mailResources;
    }

    public StartupLoader getStartupLoader() {
        return startupLoader;
    }

    /**
     * Loads the pictures the first screens show into the resource cache, once.
     */
    public static class StartupLoader {
        private final MailResources resources;
        private boolean started;

        StartupLoader(MailResources resources) {
            this.resources = resources;
        }

        public synchronized void start() {
            if (!started) {
                started = true;
                resources.load(R.drawable.picture_background);
            }
        }
    }
}
