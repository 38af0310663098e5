package ru.pelraro.ui;

/**
 * The part of a screen that drives its views (the mail view keeps one).
 */
public interface UiController {
}
