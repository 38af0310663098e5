package ru.pelraro.ui;

/**
 * Told when the toolbar's home (navigation) button is pressed.
 */
public interface HomeButtonListener {
    void onHomeButtonPressed();
}
