/*
 * Emojicon: a small replacement for the emoji panel library (github.ankushsachdeva.emojicon), which
 * is not served here. Only the members the compose screen calls: the panel manager (e), its
 * listeners, the body field (EmojiEditText) and the sticker pattern (x).
 */
package github.ankushsachdeva.emojicon;

import java.util.regex.Pattern;

/** Sticker codes in text: [sticker:name]. */
public final class x {
    private static final Pattern STICKER = Pattern.compile("\\[sticker:[^\\]]+\\]");

    private x() {
    }

    public static Pattern a() {
        return STICKER;
    }
}
