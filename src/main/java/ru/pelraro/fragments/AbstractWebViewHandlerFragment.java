package ru.pelraro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.fragments.mailbox.BaseMailboxFragment;

/**
 * Base of the screens that show mail content (the mail view and the compose screen): the
 * subclass builds its view in createContentView, and says with isWebViewEnabled whether it shows
 * a web view.
 */
public abstract class AbstractWebViewHandlerFragment extends BaseMailboxFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(inflater, container, savedInstanceState);
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public boolean isWebViewEnabled() {
        return true;
    }
}
