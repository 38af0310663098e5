package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The menu of a long press on a mail's body (a link, an address or a picture): built item by item,
 * shown as a short list dialog; the item picked comes back in the result intent.
 */
public class WebViewMenu {

    static final String EXTRA_ITEM = "web_view_menu_item";

    private final Item selected;

    private WebViewMenu(Item selected) {
        this.selected = selected;
    }

    /**
     * The menu with the item picked in the dialog, or null when the intent carries none.
     */
    public static WebViewMenu fromIntent(Intent data) {
        Item item = data == null ? null : (Item) data.getSerializableExtra(EXTRA_ITEM);
        return item == null ? null : new WebViewMenu(item);
    }

    public Item getSelectedItem() {
        return selected;
    }

    /**
     * One entry: its id and title, and what the press hit (the link, address or picture, and the
     * hit's type); an entry with no id is a title line.
     */
    public static class Item implements Serializable {
        private static final long serialVersionUID = 1839577210423410839L;
        private final int id;
        private final int titleRes;
        private final String title;
        private final String extra;
        private final int type;

        Item(int id, int titleRes, String title, String extra, int type) {
            this.id = id;
            this.titleRes = titleRes;
            this.title = title;
            this.extra = extra;
            this.type = type;
        }

        public int getId() {
            return id;
        }

        public String getExtra() {
            return extra;
        }

        public int getType() {
            return type;
        }

        int getTitleRes() {
            return titleRes;
        }

        String getTitle() {
            return title;
        }
    }

    public static class Builder {
        private final ArrayList<Item> items = new ArrayList<>();

        public Builder addItem(int id, int titleRes, String extra, int type) {
            items.add(new Item(id, titleRes, null, extra, type));
            return this;
        }

        public Builder addTitle(String title) {
            items.add(new Item(0, 0, title, null, 0));
            return this;
        }

        public CompressDialog build() {
            Bundle args = new Bundle();
            args.putSerializable(MenuDialog.EXTRA_ITEMS, items);
            MenuDialog dialog = new MenuDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }

    /**
     * The menu as a short list; title lines stand in it as entries that do nothing. The entry
     * picked goes to the target fragment's result.
     */
    public static class MenuDialog extends CompressDialog {

        static final String EXTRA_ITEMS = "items";

        @Override
        @SuppressWarnings("unchecked")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final List<Item> items = (ArrayList<Item>) getArguments().getSerializable(EXTRA_ITEMS);
            String[] titles = new String[items.size()];
            for (int i = 0; i < titles.length; i++) {
                Item item = items.get(i);
                titles[i] = item.getTitle() != null ? item.getTitle() : getString(item.getTitleRes());
            }
            return new AlertDialog.Builder(getActivity())
                    .setItems(titles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Item item = items.get(which);
                            if (item.getId() != 0 && getTargetFragment() != null) {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                        new Intent().putExtra(EXTRA_ITEM, item));
                            }
                        }
                    })
                    .create();
        }
    }
}
