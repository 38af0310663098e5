/*
 * Emojicon: a small replacement for the emoji panel library (github.ankushsachdeva.emojicon), which
 * is not served here. Only the members the compose screen calls: the panel manager (e), its
 * listeners, the body field (EmojiEditText) and the sticker pattern (x).
 */
package github.ankushsachdeva.emojicon;

/** Keyboard height tracking. */
public final class f {
    private f() {
    }

    /** Told the padding the window needs below its content while the panel is open. */
    public interface a {
        void a(int newPadding);
    }
}
