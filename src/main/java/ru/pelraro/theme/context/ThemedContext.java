package ru.pelraro.theme.context;

import android.content.Context;
import android.view.ContextThemeWrapper;

import park.hotm.email.app.R;

/**
 * A context in the program's theme, for views made outside a themed screen (such as in preference
 * dialogs).
 */
public class ThemedContext {

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Context build() {
            return new ContextThemeWrapper(context, R.style.AppTheme);
        }
    }
}
