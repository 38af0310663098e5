package ru.pelraro.data.cmd.database;

import java.io.Serializable;

import ru.pelraro.logic.content.Advertising;

/**
 * Which ad content is wanted: its kind and the place it is shown. Two infos asking for the same
 * content are equal.
 */
public abstract class AdvertisingContentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Advertising.Type type;
    private final Advertising.Location location;

    protected AdvertisingContentInfo(Advertising.Type type, Advertising.Location location) {
        this.type = type;
        this.location = location;
    }

    public Advertising.Type getType() {
        return type;
    }

    public Advertising.Location getLocation() {
        return location;
    }

    /**
     * The mail's participants the ads may suit, or null.
     */
    public String getParticipants() {
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        AdvertisingContentInfo info = (AdvertisingContentInfo) other;
        return type == info.type && location == info.location && String.valueOf(getParticipants()).equals(String.valueOf(info.getParticipants()));
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + location.hashCode();
    }
}
