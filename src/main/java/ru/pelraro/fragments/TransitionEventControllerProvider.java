package ru.pelraro.fragments;

import ru.pelraro.ui.fragments.mailbox.TransitionEventController;

/**
 * A fragment whose screen transition waits for its access events.
 */
public interface TransitionEventControllerProvider {
    TransitionEventController getTransitionEventController();
}
