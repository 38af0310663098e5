/*
 * Implements a FrameLayout that derives its width from a stored image size, keeping a thumbnail's
 * aspect ratio within resource-defined min and max widths and a max height. setImageSize stores
 * the size, and updateAspectRatio replaces it only when the aspect ratio differs by at least 0.1.
 * onMeasure forces an exact width from the stored size and passes the height spec through
 * unchanged. A missing or non-positive size falls back to plain FrameLayout measuring.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import park.hotm.email.app.R;

public class AspectRatioFrameLayout extends FrameLayout
{

	private final int minWidth;
	private final int maxWidth;
	private final int maxHeight;
	/**
	 * Null or with a non-positive side means no sizing is applied.
	 */
	private Point imageSize;

	public AspectRatioFrameLayout(Context context)
	{
		this(context, null);
	}

	public AspectRatioFrameLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_max_width);
		this.minWidth = context.getResources().getDimensionPixelOffset(R.dimen.thumbnail_min_width);
		this.maxHeight = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_max_height);
	}

	public void setImageSize(Point imageSize)
	{
		this.imageSize = imageSize;
	}

	private boolean hasImageSize()
	{
		boolean hasLayoutSize = this.imageSize != null;
		boolean hasValidLayoutSize = hasLayoutSize && imageSize.x > 0 && imageSize.y > 0;
		return hasValidLayoutSize;
	}

	/**
	 * Acts only when a valid size is already stored, otherwise returns false without storing; it
	 * does not request layout, so the caller uses the result to decide.
	 */
	public boolean updateAspectRatio(Point newImageSize)
	{
		boolean hasSizeChanged = false;
		if (hasImageSize())
		{
			float newImageAspectRatio = (float) newImageSize.x / (float) newImageSize.y;
			float imageAspectRatio = (float) imageSize.x / (float) imageSize.y;
			if (!isSameRatio(newImageAspectRatio, imageAspectRatio))
			{
				imageSize = newImageSize;
				hasSizeChanged = true;
			}
		}
		return hasSizeChanged;
	}

	private boolean isSameRatio(float ratio1, float ratio2)
	{
		// E.g. ratios 1.33 and 1.5 differ by 0.17 and count as changed; 1.33 and 1.4 count as the
		// same.
		return Math.abs(ratio1 - ratio2) < 0.1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (hasImageSize())
		{
			// Images narrower than minWidth get exactly minWidth, with the height spec left
			// untouched.
			if (imageSize.x < minWidth)
			{
				widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(minWidth, View.MeasureSpec.EXACTLY);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// E.g. maxHeight 200 and an 800x600 image give height 200 and width 200*1.333 = 266,
			// which a maxWidth of 240 clamps to 240.
			int newHeight = Math.min(maxHeight, imageSize.y); // targeted height
			int newWidth = (int) (newHeight * ((float) imageSize.x / (float) imageSize.y)); // calculated width
			newWidth = Math.max(minWidth, newWidth); // respect min width
			newWidth = Math.min(maxWidth, newWidth); // respect max width
			// newWidth is reused to hold the packed measure spec rather than pixels.
			newWidth = View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY);
			super.onMeasure(newWidth, heightMeasureSpec);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
