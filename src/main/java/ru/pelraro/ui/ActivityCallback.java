package ru.pelraro.ui;

import android.support.v4.app.FragmentActivity;

import java.io.Serializable;

/**
 * Work handed to the next screen in its intent (extra "extra_callback"), such as a popup to show
 * once it is open.
 */
public interface ActivityCallback extends Serializable {

    void perform(FragmentActivity activity);
}
