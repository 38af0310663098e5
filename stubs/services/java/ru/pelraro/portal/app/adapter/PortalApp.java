/*
 * PortalApp: part of the portal kit stand-in (see PortalAppInfo).
 */
package ru.pelraro.portal.app.adapter;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** A portal app: its id, title, icon and its own notification categories. */
public class PortalApp implements PortalAppInfo {

    private final String id;
    private final String title;
    private final Drawable icon;
    private final Notifications notifications = new Notifications();

    public PortalApp(String id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Notifications getNotifications() {
        return notifications;
    }

    public static class Notifications {
        private final List<String> categories = new ArrayList<>();

        /** The titles of the app's own kinds of notifications. */
        public List<String> getCategories() {
            return categories;
        }
    }
}
