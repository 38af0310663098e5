package ru.pelraro.mailapp.chrometabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a web address for the user (in the browser; custom tabs are not in the build).
 */
public class ChromeTab {

    private final String url;

    private ChromeTab(String url) {
        this.url = url;
    }

    public static ChromeTab forUrl(String url) {
        return new ChromeTab(url);
    }

    public void open(Activity activity) {
        if (activity == null || url == null) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // no browser on the device: nothing to open the address with
        }
    }
}
