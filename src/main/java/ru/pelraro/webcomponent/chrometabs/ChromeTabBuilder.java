package ru.pelraro.webcomponent.chrometabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens a link in the browser: {@code new ChromeTabBuilder(url).withFlags(f).withOpenMode(m).open(ctx)}.
 * A custom tab is asked for with the Custom Tabs session extra; a browser without them opens the
 * link as usual. Throws ActivityNotFoundException when nothing can open it.
 */
public class ChromeTabBuilder {

    private static final String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";

    private final String url;
    private int flags;
    private OpenMode openMode = OpenMode.CUSTOM_TAB;

    public ChromeTabBuilder(String url) {
        this.url = url;
    }

    public ChromeTabBuilder withFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public ChromeTabBuilder withOpenMode(OpenMode openMode) {
        this.openMode = openMode;
        return this;
    }

    public void open(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(flags);
        if (openMode == OpenMode.CUSTOM_TAB) {
            Bundle extras = new Bundle();
            extras.putBinder(EXTRA_CUSTOM_TABS_SESSION, null);
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }
}
