package ru.pelraro.fragments;

import ru.pelraro.ui.fragments.mailbox.TransitionEventController;

/**
 * A fragment that hands out the controller its transition events report to.
 */
public interface TransitionEventControllerProvider {

    TransitionEventController getTransitionEventController();
}
