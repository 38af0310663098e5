package ru.pelraro.mailbox.content;

/**
 * How a kind of file is drawn: the background behind its icon and the icon itself (0 when the kind
 * has no icon and its extension is written instead).
 */
public class FileType {

    private final int background;
    private final int res;

    public FileType(int background, int res) {
        this.background = background;
        this.res = res;
    }

    public int getBackground() {
        return background;
    }

    public int getRes() {
        return res;
    }
}
