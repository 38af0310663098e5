/*
 * Keeps the place in the base class and the participants in a mutable field that the base equals
 * compares; hashCode leaves participants out, so infos differing only by participants share a
 * hash.
 */
package ru.pelraro.data.cmd.database;

import ru.pelraro.logic.content.Advertising;

/**
 * Banners for a place, optionally suited to a mail's participants.
 */
public class BannersAdvertisingContentInfo extends AdvertisingContentInfo {

    private static final long serialVersionUID = 1L;

    private String participants;

    public BannersAdvertisingContentInfo(Advertising.Location location) {
        super(Advertising.Type.BANNERS, location);
    }

    public BannersAdvertisingContentInfo withParticipants(String participants) {
        this.participants = participants;
        return this;
    }

    @Override
    public String getParticipants() {
        return participants;
    }
}
