package ru.pelraro.fragments.mailbox;

/**
 * The image presenter's calls back into the mail view: the "show images" bar is offered, images
 * are let in, or the body must be drawn again with the new image setting.
 */
public interface MailContentCallback {

    void onShowImagesAvailable();

    void onImagesEnabled();

    void renderBody();
}
