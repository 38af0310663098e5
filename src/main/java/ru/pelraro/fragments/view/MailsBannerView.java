package ru.pelraro.fragments.view;

import android.content.Context;

/**
 * A banner shown as an item among mails.
 */
public class MailsBannerView extends AbstractMailsItemView {

    public MailsBannerView(Context context) {
        super(context);
    }
}
