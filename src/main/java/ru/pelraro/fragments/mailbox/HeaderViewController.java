package ru.pelraro.fragments.mailbox;

/**
 * The header above a mail's body follows the body's height, which the page's scripts report, and
 * a form submitted in the body.
 */
public final class HeaderViewController {

    private HeaderViewController() {
    }

    public interface Listener {

        void onContentHeightSet(int height);

        void onContentHeightChanged(int height);

        void onSubmitClick();
    }
}
