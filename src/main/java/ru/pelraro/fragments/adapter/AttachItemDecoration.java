/*
 * Adds a fixed gap after each attachment item. The gap is read once from a dimension resource as
 * whole pixels.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The space between the items of a mail's attachment list.
 */
public class AttachItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public AttachItemDecoration(Context context) {
        space = context.getResources().getDimensionPixelSize(park.hotm.email.app.R.dimen.mailview_attach_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the right edge gets the space. The first item starts flush, and every item, the
        // last included, is followed by the gap.
        outRect.set(0, 0, space, 0);
    }
}
