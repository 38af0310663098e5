package com.nobu_games.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The web view that shows a mail's body. It tells its content listeners when a page has loaded
 * and its action-mode listeners when text selection starts and ends.
 */
public class MailWebView extends WebView {

    public interface ActionModeListener {
        void onActionModeStarted();

        void onActionModeFinished();
    }

    public interface ContentListener {
        void onLoaded();
    }

    private final List<ActionModeListener> actionModeListeners = new ArrayList<>();
    private final List<ContentListener> contentListeners = new ArrayList<>();
    private ActionMode actionMode;

    public MailWebView(Context context) {
        this(context, null);
    }

    public MailWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new ContentWebViewClient());
    }

    /** A client that also tells the content listeners when a page has loaded. */
    public class ContentWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            notifyContentLoaded();
        }
    }

    public void notifyContentLoaded() {
        for (ContentListener listener : new ArrayList<>(contentListeners)) {
            listener.onLoaded();
        }
    }

    public void addActionModeListener(ActionModeListener listener) {
        if (listener != null && !actionModeListeners.contains(listener)) {
            actionModeListeners.add(listener);
        }
    }

    public void removeActionModeListener(ActionModeListener listener) {
        actionModeListeners.remove(listener);
    }

    public void addContentListener(ContentListener listener) {
        if (listener != null && !contentListeners.contains(listener)) {
            contentListeners.add(listener);
        }
    }

    public void removeContentListener(ContentListener listener) {
        contentListeners.remove(listener);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        actionMode = super.startActionMode(callback, type);
        if (actionMode != null) {
            for (ActionModeListener listener : new ArrayList<>(actionModeListeners)) {
                listener.onActionModeStarted();
            }
        }
        return actionMode;
    }

    /** Ends text selection, if any, and tells the action-mode listeners. */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            for (ActionModeListener listener : new ArrayList<>(actionModeListeners)) {
                listener.onActionModeFinished();
            }
        }
    }
}
