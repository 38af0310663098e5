package ru.pelraro.logic.content;

/**
 * What ads are: their kinds of content and the places in the program that show them.
 */
public final class Advertising {

    private Advertising() {
    }

    public enum Type {
        BANNERS,
        INTERSTITIAL
    }

    /**
     * Where an ad is shown: in a read mail (above, inside or below its body) or after a mail is sent.
     */
    public enum Location {
        MESSAGE,
        MSG_BODY,
        MESSAGEBELOW,
        SEND
    }
}
