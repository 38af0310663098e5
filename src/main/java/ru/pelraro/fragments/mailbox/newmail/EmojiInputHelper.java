package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;

/**
 * The compose body's emoji input: panel items (smiles, [sticker:name] codes) are inserted as
 * they are.
 */
public class EmojiInputHelper implements github.ankushsachdeva.emojicon.b {

    public EmojiInputHelper(Context context) {
    }

    @Override
    public CharSequence a(CharSequence text) {
        return text;
    }
}
