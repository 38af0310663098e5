package ru.pelraro.ui.portal;

import android.graphics.drawable.Drawable;

import ru.pelraro.portal.app.adapter.PortalApp;

/**
 * A portal app made by this program's own screens; its notifications are the program's, so it has
 * no row of its own in the portal apps' notification settings.
 */
public class InternalPortalApp extends PortalApp {

    public InternalPortalApp(String id, String title, Drawable icon) {
        super(id, title, icon);
    }
}
