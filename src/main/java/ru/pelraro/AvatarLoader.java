package ru.pelraro;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

/**
 * The picture of an address: no address book pictures are loaded, so each address gets a solid
 * colour of its own (the same address, the same colour).
 */
public class AvatarLoader {

    private AvatarLoader() {
    }

    public static AvatarLoader from(Context context) {
        return new AvatarLoader();
    }

    public Request forAddress(String email) {
        return new Request(email);
    }

    public static class Request {
        private final String email;

        Request(String email) {
            this.email = email;
        }

        public void load(ImageView view, String name, Context context) {
            int hash = email == null ? 0 : email.toLowerCase().hashCode();
            view.setImageDrawable(new ColorDrawable(0xFF000000 | (hash & 0x7F7F7F)));
            view.setContentDescription(name == null || name.isEmpty() ? email : name);
        }
    }
}
