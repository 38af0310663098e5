/*
 * Wraps a WebView so other code hears of two events. A page finishing to load reaches
 * ContentListeners through the installed ContentWebViewClient, and text selection reaches
 * ActionModeListeners. startActionMode wraps the caller's callback and keeps the started mode in
 * actionMode. Both the user ending the selection and finishActionMode clear that field before
 * telling listeners, so each started mode reports its end once. Listeners are kept in insertion
 * order, without nulls or duplicates.
 */
package com.nobu_games.android.view.web;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
        // If another client replaces this one through setWebViewClient, onLoaded calls stop. They
        // come only from this client or from direct calls to notifyContentLoaded.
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
        // Iterates over a copy, so a listener may remove itself while being called.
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
    public ActionMode startActionMode(final ActionMode.Callback callback, int type) {
        // The wrapper passes each step to the caller's callback unchanged and adds the
        // bookkeeping. The returned mode is kept so finishActionMode can end it later.
        actionMode = super.startActionMode(new ActionMode.Callback2() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                // A plain Callback has no content rectangle, so the default of Callback2 is used
                // instead.
                if (callback instanceof ActionMode.Callback2) {
                    ((ActionMode.Callback2) callback).onGetContentRect(mode, view, outRect);
                } else {
                    super.onGetContentRect(mode, view, outRect);
                }
            }

            /** Selection ended by the user, not by finishActionMode: the listeners are told too. */
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(mode);
                // Null here means finishActionMode already cleared the field and told the
                // listeners, so they are not told a second time.
                if (actionMode != null) {
                    actionMode = null;
                    for (ActionModeListener listener : new ArrayList<>(actionModeListeners)) {
                        listener.onActionModeFinished();
                    }
                }
            }
        }, type);
        // Super may return null when no mode starts. Then no listener hears of a start, and none
        // hears of a finish later.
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
            ActionMode mode = actionMode;
            // The field is cleared before finish() because finish() runs onDestroyActionMode,
            // which would otherwise notify the listeners as well.
            actionMode = null;
            mode.finish();
            for (ActionModeListener listener : new ArrayList<>(actionModeListeners)) {
                listener.onActionModeFinished();
            }
        }
    }
}
