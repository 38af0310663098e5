/*
 * Maps each lower-case letter of CYRILLIC to the LATIN entry at the same index, in a table built
 * once and only read afterwards, then transliterates a string through it character by character.
 */
package ru.pelraro.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Transliterator from Cyrillic to Latin letters, used to add Latin search words for Cyrillic
 * names. Other characters are kept; a capital letter gives a capitalised transliteration.
 */
public final class CyrillicTransliterator {

    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";

    /**
     * Must hold exactly one entry per CYRILLIC letter, in the same order; ъ and ь map to empty
     * strings and so vanish from the result.
     */
    private static final String[] LATIN = { "a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n",
            "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya" };

    private static final CyrillicTransliterator INSTANCE = new CyrillicTransliterator();

    private final Map<Character, String> mTable = new HashMap<>();

    private CyrillicTransliterator() {
        for (int i = 0; i < CYRILLIC.length(); i++) {
            mTable.put(CYRILLIC.charAt(i), LATIN[i]);
        }
    }

    public static CyrillicTransliterator getInstance() {
        return INSTANCE;
    }

    public String transliterate(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The lookup is by lower case, so a capital finds its letter, and the isEmpty check
            // keeps charAt(0) off an empty mapping. Example: "Щука" gives "Shch", "u", "k", "a",
            // that is "Shchuka".
            String latin = mTable.get(Character.toLowerCase(c));
            if (latin == null) {
                result.append(c);
            } else if (Character.isUpperCase(c) && !latin.isEmpty()) {
                result.append(Character.toUpperCase(latin.charAt(0))).append(latin.substring(1));
            } else {
                result.append(latin);
            }
        }
        return result.toString();
    }
}
