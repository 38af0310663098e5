package ru.pelraro.data.cmd.database;

import ru.pelraro.logic.content.Advertising;

/**
 * A full-screen ad for a place, such as after a mail is sent.
 */
public class InterstitialAdvertisingContentInfo extends AdvertisingContentInfo {

    private static final long serialVersionUID = 1L;

    public InterstitialAdvertisingContentInfo(Advertising.Location location) {
        super(Advertising.Type.INTERSTITIAL, location);
    }
}
