/*
 * Builds the calendar's error panel in code and swaps it with the web view. show fills in the
 * title and description and hides the web view, while hide does the opposite. The retry button
 * asks the presenter to reload. The panel starts hidden and must be added to a RelativeLayout by
 * attach before it can appear.
 */
package ru.pelraro.ui.calendar

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import park.hotm.email.app.R

/**
 * The calendar screen's error: a title, a description and a retry button (which reloads) in
 * place of the web view.
 */
class CalendarErrorView(activity: Activity, presenter: CalendarPresenter, private val webView: WebView) {

    private val titleView = TextView(activity).apply { id = R.id.calendar_error_title }
    private val descriptionView = TextView(activity).apply { id = R.id.calendar_error_description }
    private val layout = LinearLayout(activity).apply {
        id = R.id.calendar_error_view
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        // Hidden until show is called.
        visibility = View.GONE
        addView(titleView)
        addView(descriptionView)
        addView(Button(activity).apply {
            id = R.id.calendar_error_retry
            setText(R.string.retry)
            setOnClickListener { presenter.reload() }
        })
    }

    fun attach(root: RelativeLayout) {
        // Fills the whole parent, so while visible it covers the area the web view had.
        root.addView(layout, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT))
    }

    fun show(title: String, description: String) {
        titleView.text = title
        descriptionView.text = description
        layout.visibility = View.VISIBLE
        webView.visibility = View.GONE
    }

    fun hide() {
        layout.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }
}
