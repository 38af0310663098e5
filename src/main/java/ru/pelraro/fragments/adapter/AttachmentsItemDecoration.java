/*
 * Puts a gap before every gallery tile except the first. The gap is eight density-independent
 * pixels, rounded to whole screen pixels.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Space between the tiles of an attachment gallery.
 */
public class AttachmentsItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public AttachmentsItemDecoration(Context context) {
        // Example: at density 2.75 this is round(22.0) = 22 pixels, and at density 1.5 it is 12.
        space = Math.round(8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view being removed has position NO_POSITION (-1), which is not 0, so it also gets the
        // gap.
        outRect.set(parent.getChildAdapterPosition(view) == 0 ? 0 : space, 0, 0, 0);
    }
}
