/*
 * Emojicon: a small replacement for the emoji panel library (github.ankushsachdeva.emojicon), which
 * is not served here. Only the members the compose screen calls: the panel manager (e), its
 * listeners, the body field (EmojiEditText) and the sticker pattern (x).
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** A text field whose input goes through the emoji input helper. */
public class EmojiEditText extends EditText {
    private b inputHelper;

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(b helper) {
        this.inputHelper = helper;
    }

    /** Inserts an item of the panel at the cursor. */
    public void insert(CharSequence item) {
        CharSequence text = inputHelper == null ? item : inputHelper.a(item);
        int start = Math.max(getSelectionStart(), 0);
        getEditableText().insert(start, text);
    }
}
