package ru.pelraro.fragments.adapter;

import android.graphics.RectF;

/**
 * Where a shown banner stands, as the mail view scrolls.
 */
public interface AdPlacementCallback {

    AdItemHolder.BannerViewHolder getHolder();

    void onPlacementChanged(RectF rect);
}
