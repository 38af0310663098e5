package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import github.ankushsachdeva.emojicon.TabType;

/**
 * What the emoji panel's tabs offer: a few smiles, and stickers as their [sticker:name] codes.
 */
public class EmojiPanelHelper implements github.ankushsachdeva.emojicon.c {
    private static final List<String> SMILES = Arrays.asList("\u263A", "\u2764", "\uD83D\uDE00", "\uD83D\uDE09", "\uD83D\uDC4D");
    private static final List<String> STICKERS = Arrays.asList("[sticker:hello]", "[sticker:thanks]", "[sticker:bye]");

    public EmojiPanelHelper(Context context) {
    }

    @Override
    public List<String> a(TabType type) {
        return type == TabType.STICKERS ? STICKERS : SMILES;
    }
}
