/*
 * Builds one vertical column of a header frame, the body's MailWebView and a footer frame inside a
 * ScrollView, so all three scroll together. setHeader and setFooter swap what the two frames hold.
 * The web view is made once and handed out by getWebView. Each scroll change goes to the
 * ScrollRegistry set by setScrollListener, and a click on the column goes to the ClickListener.
 * Both listeners are read when the event arrives, so they may be set or changed at any time.
 */
package com.nobu_games.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The scrolling frame of a mail: a header view (addresses, subject, or the compose fields), the
 * body's web view and a footer, scrolled as one. Scrolling is reported to a ScrollRegistry; a tap
 * on the frame to the ClickListener.
 */
public class MailMessageContainer extends ScrollView {

    public interface ClickListener {
        void onClicked();
    }

    private final LinearLayout content;
    private final FrameLayout headerFrame;
    private final FrameLayout footerFrame;
    private final MailWebView webView;
    private ScrollRegistry scrollListener;
    private ClickListener clickListener;
    private int contentHeight;

    public MailMessageContainer(Context context) {
        this(context, null);
    }

    public MailMessageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill-viewport stretches the column to at least the container's height, so a short mail
        // still fills the screen and the tap area covers all of it.
        setFillViewport(true);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        headerFrame = new FrameLayout(context);
        webView = new MailWebView(context);
        footerFrame = new FrameLayout(context);
        content.addView(headerFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(footerFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClicked();
                }
            }
        });
    }

    /**
     * Empties the frame first, so a null view just clears it. A view still attached elsewhere is
     * detached before adding, since Android refuses to add a view that already has a parent.
     */
    private static void replace(FrameLayout frame, View view) {
        frame.removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            frame.addView(view);
        }
    }

    public void setHeader(View header) {
        replace(headerFrame, header);
    }

    public void setFooter(View footer) {
        replace(footerFrame, footer);
    }

    public MailWebView getWebView() {
        return webView;
    }

    /** Whether the body's web view is shown at all. */
    public void setNeedDrawBody(boolean needDrawBody) {
        // GONE also takes the body out of layout, so the footer moves up directly under the
        // header.
        webView.setVisibility(needDrawBody ? VISIBLE : GONE);
    }

    public int getScrollContainerY() {
        return getScrollY();
    }

    public int getMaxScrollContainerY() {
        // This is the range of scrollY. With a 2400-pixel column in a 1000-pixel container the
        // answer is 1400. A column shorter than the container gives 0, not a negative value.
        return Math.max(0, content.getHeight() - getHeight());
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
        // The value is only stored and a new layout pass requested; getContentHeight returns it.
        requestLayout();
    }

    public void setScrollListener(ScrollRegistry scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The registry then hands the new offset to each listener it holds.
        if (scrollListener != null) {
            scrollListener.onScrolled(this, l, t);
        }
    }

    private ru.pelraro.uikit.actionbar.ActionBarAnimator toolbarAnimator;

    /** The toolbar above the container, shown again when the content is tapped. */
    public void setToolbarAnimator(ru.pelraro.uikit.actionbar.ActionBarAnimator toolbarAnimator) {
        this.toolbarAnimator = toolbarAnimator;
    }
}
