package ru.pelraro.data.entities;

import ru.pelraro.logic.content.Advertising;
import ru.pelraro.logic.content.AdvertisingContent;

/**
 * A full-screen ad for a place: its title and text, its link (a tracking address) and the
 * address that counts its show. It is not stored.
 */
public class InterstitialContent implements AdvertisingContent<InterstitialContent> {

    private final Advertising.Location location;
    private final String title;
    private final String text;
    private final String url;
    private final String showUrl;

    public InterstitialContent(Advertising.Location location, String title, String text, String url, String showUrl) {
        this.location = location;
        this.title = title;
        this.text = text;
        this.url = url;
        this.showUrl = showUrl;
    }

    @Override
    public Advertising.Type getType() {
        return Advertising.Type.INTERSTITIAL;
    }

    public Advertising.Location getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getShowUrl() {
        return showUrl;
    }
}
