/*
 * Builds short messages that a host screen may show as a snackbar, with a toast as the fallback.
 * Message holds text, an optional PermissionRequester host and a duration. Its show first offers a
 * MailboxAccessRequest to the host and makes a toast only when there is no host or the host
 * returns false. Builder wraps one Message, adds a SnackbarHost and falls back the same way.
 * newSnackbar and error each return a fresh Builder.
 */
package ru.pelraro.util;

import android.content.Context;
import android.widget.Toast;

import ru.pelraro.fragments.mailbox.MailboxAccessRequest;
import ru.pelraro.fragments.mailbox.PermissionRequester;
import ru.pelraro.fragments.mailbox.SnackbarHost;

/**
 * Shows a short message at the bottom of the screen: through the host screen's snackbar when one
 * is given, else as a toast (the design library's Snackbar is not in the build).
 */
public class SnackbarBuilder {

    private final Context context;

    private SnackbarBuilder(Context context) {
        this.context = context;
    }

    public static SnackbarBuilder from(Context context) {
        return new SnackbarBuilder(context);
    }

    public Message newMessage() {
        return new Message();
    }

    /** The same message, built in steps: host, text, build, show. */
    public Builder newSnackbar() {
        return new Builder();
    }

    /** An error message: message, show. */
    public Builder error() {
        return new Builder();
    }

    public class Builder {
        private final Message message = new Message();
        private SnackbarHost host;

        public Builder host(SnackbarHost host) {
            this.host = host;
            return this;
        }

        public Builder text(CharSequence text) {
            message.setText(text);
            return this;
        }

        public Builder textRes(int text) {
            message.setTextRes(text);
            return this;
        }

        public Builder message(int text) {
            return textRes(text);
        }

        public Builder build() {
            return this;
        }

        public void show() {
            // The SnackbarHost gets only the text, with no duration. If it refuses, message.show()
            // runs with no PermissionRequester and the short default, so it ends in a short toast.
            if (host == null || !host.showSnackbar(new MailboxAccessRequest().setMessage(String.valueOf(message.text)))) {
                message.show();
            }
        }
    }

    public class Message {
        private CharSequence text;
        private PermissionRequester host;
        private boolean longDuration;

        public Message setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Message setTextRes(int text) {
            // The resource is resolved at once against the builder's context.
            return setText(context.getString(text));
        }

        public Message setHost(PermissionRequester host) {
            this.host = host;
            return this;
        }

        public Message setLongDuration() {
            longDuration = true;
            return this;
        }

        public void show() {
            // Durations are in milliseconds: 3500 when long, else 2000, matching the toast's long
            // and short lengths used below.
            MailboxAccessRequest request = new MailboxAccessRequest().setMessage(String.valueOf(text))
                    .setDuration(longDuration ? 3500 : 2000);
            // A true return means the host showed the message, and then no toast appears.
            if (host == null || !host.showSnackbar(request)) {
                Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        }
    }
}
