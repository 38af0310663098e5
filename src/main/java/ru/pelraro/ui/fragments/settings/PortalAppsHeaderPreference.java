/*
 * A category header titled for the portal apps' notifications, whose top spacing is set from code:
 * setTopMargin stores the value and asks for a rebind, and onBindView applies it as top padding
 * while keeping the view's other padding.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.view.View;

import park.hotm.email.app.R;

/**
 * The header above the portal apps' notification rows, with a space above it.
 */
public class PortalAppsHeaderPreference extends PreferenceCategory {

    private int topMargin;

    public PortalAppsHeaderPreference(Context context) {
        super(context);
        setTitle(R.string.portal_apps_notifications);
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
        // Makes the list bind the view again, so a new margin also reaches a header that is
        // already on screen.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        view.setPadding(view.getPaddingLeft(), topMargin, view.getPaddingRight(), view.getPaddingBottom());
    }
}
