/*
 * Emojicon: a small replacement for the emoji panel library (github.ankushsachdeva.emojicon), which
 * is not served here. Only the members the compose screen calls: the panel manager (e), its
 * listeners, the body field (EmojiEditText) and the sticker pattern (x).
 */
package github.ankushsachdeva.emojicon;

import android.view.View;

/**
 * The panel manager: opens and closes the emoji panel (telling its listener), switches tabs,
 * and inserts the chosen item into the body field.
 */
public class e {

    /** Told when the panel opens (a) and closes (b). */
    public interface g {
        void a();

        void b();
    }

    private boolean shown;
    private g panelListener;
    private f.a paddingListener;
    private i stickerListener;
    private d tabsListener;
    private b inputHelper;
    private c panelHelper;
    private EmojiEditText field;
    private View root;

    public boolean d() {
        return shown;
    }

    /** Toggles the panel. */
    public void e() {
        if (shown) {
            c();
        } else {
            shown = true;
            if (panelListener != null) {
                panelListener.a();
            }
        }
    }

    /** Closes the panel. */
    public void c() {
        if (shown) {
            shown = false;
            if (paddingListener != null) {
                paddingListener.a(0);
            }
            if (panelListener != null) {
                panelListener.b();
            }
        }
    }

    /** Releases the views. */
    public void a() {
        shown = false;
        field = null;
        root = null;
        tabsListener = null;
    }

    public void a(g listener) {
        panelListener = listener;
    }

    public void a(f.a listener) {
        paddingListener = listener;
    }

    public void a(i listener) {
        stickerListener = listener;
    }

    public void a(d listener) {
        tabsListener = listener;
    }

    public void a(b helper) {
        inputHelper = helper;
    }

    public void a(c helper) {
        panelHelper = helper;
    }

    public void a(EmojiEditText editText) {
        field = editText;
    }

    public void a(View rootView) {
        root = rootView;
    }

    public void a(TabType type) {
        if (tabsListener != null) {
            tabsListener.a(type);
        }
    }

    /** Puts an item of the given tab into the field; a sticker is reported. */
    public void a(TabType type, int index) {
        if (field == null || panelHelper == null) {
            return;
        }
        field.insert(panelHelper.a(type).get(index));
        if (type == TabType.STICKERS && stickerListener != null) {
            stickerListener.a();
        }
    }
}
