package ru.pelraro.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the parts of the program that follow the account in use that it was switched or that the
 * user logged out.
 */
public class AccountSwitchNotifier {

    public interface Listener {
        void onAccountSwitched();

        void onLoggedOut();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void onSwitched() {
        for (Listener listener : listeners) {
            listener.onAccountSwitched();
        }
    }

    public void onLoggedOut() {
        for (Listener listener : listeners) {
            listener.onLoggedOut();
        }
    }
}
