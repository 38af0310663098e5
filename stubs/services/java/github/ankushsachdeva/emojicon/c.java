/*
 * Emojicon: a small replacement for the emoji panel library (github.ankushsachdeva.emojicon), which
 * is not served here. Only the members the compose screen calls: the panel manager (e), its
 * listeners, the body field (EmojiEditText) and the sticker pattern (x).
 */
package github.ankushsachdeva.emojicon;

import java.util.List;

/** The items a tab of the panel offers. */
public interface c {
    List<String> a(TabType type);
}
