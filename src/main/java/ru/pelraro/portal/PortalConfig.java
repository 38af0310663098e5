package ru.pelraro.portal;

import android.content.res.Resources;

import park.hotm.email.app.R;

/**
 * Whether the program runs as the mail portal (its main screen MailPortalActivity) or as the mail
 * app (SlideStackActivity): the config's config_portal_enabled.
 */
public class PortalConfig {

    private final boolean portalEnabled;

    public PortalConfig(Resources resources) {
        this.portalEnabled = resources.getBoolean(R.bool.config_portal_enabled);
    }

    public boolean isPortalEnabled() {
        return portalEnabled;
    }
}
