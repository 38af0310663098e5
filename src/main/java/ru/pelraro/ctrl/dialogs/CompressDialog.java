package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ui.RequestCode;

/**
 * A short list of actions (the long-press menu of a mail's body); title lines stand in it as
 * entries that do nothing. The entry picked goes to the target fragment's result.
 */
public class CompressDialog extends DialogFragment {

    static final String EXTRA_ITEMS = "items";

    public void setTarget(Fragment fragment, RequestCode code) {
        setTargetFragment(fragment, code.id());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<WebViewMenu.Item> items = (ArrayList<WebViewMenu.Item>) getArguments().getSerializable(EXTRA_ITEMS);
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            WebViewMenu.Item item = items.get(i);
            titles[i] = item.getTitle() != null ? item.getTitle() : getString(item.getTitleRes());
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebViewMenu.Item item = items.get(which);
                        if (item.getId() != 0 && getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                    new Intent().putExtra(WebViewMenu.EXTRA_ITEM, item));
                        }
                    }
                })
                .create();
    }
}
