package ru.pelraro.data.cmd.server;

import java.util.Collection;

import ru.pelraro.data.entities.AdvertisingParameters;
import ru.pelraro.logic.content.AdvertisingContent;

/**
 * Stored ad content for a place together with the ads parameters stored with it (null if none).
 */
public class AdvertisingContentResult {

    private final Collection<? extends AdvertisingContent<?>> contents;
    private final AdvertisingParameters parameters;

    public AdvertisingContentResult(Collection<? extends AdvertisingContent<?>> contents, AdvertisingParameters parameters) {
        this.contents = contents;
        this.parameters = parameters;
    }

    public Collection<? extends AdvertisingContent<?>> getContents() {
        return contents;
    }

    public AdvertisingParameters getParameters() {
        return parameters;
    }
}
