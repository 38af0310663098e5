package ru.pelraro.fragments.mailbox;

/**
 * A popup shown over the mail view (the menu of an address bubble).
 */
public interface PopupContent {

    void dismiss();
}
