package ru.pelraro.fragments.view.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The drawer layout of the program: the support library's, with its listener under the short
 * names the screens use (a: slide, opened, state changed; b: closed).
 */
public class DrawerLayout extends android.support.v4.widget.DrawerLayout {

    /** A drawer's listener: a(View, float) slid, a(View) opened, b(View) closed, a(int) state. */
    public interface c {
        void a(View drawerView, float slideOffset);

        void a(View drawerView);

        void b(View drawerView);

        void a(int newState);
    }

    private final Map<c, DrawerListener> listeners = new HashMap<>();

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds the listener. */
    public void a(final c listener) {
        DrawerListener adapter = new DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                listener.a(drawerView, slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                listener.a(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                listener.b(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                listener.a(newState);
            }
        };
        b(listener);
        listeners.put(listener, adapter);
        addDrawerListener(adapter);
    }

    /** Removes the listener, if it was added. */
    public void b(c listener) {
        DrawerListener adapter = listeners.remove(listener);
        if (adapter != null) {
            removeDrawerListener(adapter);
        }
    }
}
