/*
 * Checks how AspectRatioFrameLayout measures its width from an image size, and when it reports a
 * changed ratio. Expected widths are computed from dimension resources, so they follow whatever
 * values those resources define.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.graphics.Point;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import park.hotm.email.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioFrameLayoutTest {

    private final AspectRatioFrameLayout frame = new AspectRatioFrameLayout(RuntimeEnvironment.getApplication());
    /**
     * With an UNSPECIFIED spec the parent imposes no size, so the width comes only from the image
     * ratio and the frame's limits.
     */
    private final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    private int px(int dimen) {
        return RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(dimen);
    }

    @Test
    public void widthFollowsTheRatioWithinTheLimits() {
        // A 4:3 image scaled to the maximum height gives a width of maxHeight * 4 / 3, capped at
        // the maximum width; with a 90 px height that is 120 px unless the maximum width is
        // smaller.
        int maxHeight = px(R.dimen.thumbnail_max_height);
        frame.setImageSize(new Point(maxHeight * 4, maxHeight * 3));
        frame.measure(unspecified, unspecified);
        assertEquals(Math.min(px(R.dimen.thumbnail_max_width), maxHeight * 4 / 3), frame.getMeasuredWidth());

        // A 1x1 image would give a width equal to the height, which the frame is expected to raise
        // to the minimum width.
        frame.setImageSize(new Point(1, 1));
        frame.measure(unspecified, unspecified);
        assertEquals(px(R.dimen.thumbnail_min_width), frame.getMeasuredWidth());
    }

    @Test
    public void ratioIsUpdatedOnlyWhenASizeIsKnownAndTheRatioDiffers() {
        // Before any image size is set, no update is reported; 800:610 is treated as the same
        // ratio as 400:300 (about 1.311 against 1.333), while 300:400 is a real change.
        assertFalse(frame.updateAspectRatio(new Point(4, 3)));
        frame.setImageSize(new Point(400, 300));
        assertFalse(frame.updateAspectRatio(new Point(800, 610)));
        assertTrue(frame.updateAspectRatio(new Point(300, 400)));
    }
}
