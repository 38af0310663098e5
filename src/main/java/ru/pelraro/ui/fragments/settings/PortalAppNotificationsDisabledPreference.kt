/*
 * Preference row with a custom layout that shows a title, a subtitle, an icon, an action button
 * label and an optional checkbox. Text and icon values live in private fields. Every setter stores
 * its value and calls notifyChanged, and onBindView copies the values into the row's views. Text
 * fields that were never set bind as empty strings, and the checkbox starts hidden.
 */
package ru.pelraro.ui.fragments.settings

import android.content.Context
import android.graphics.drawable.Drawable
import android.preference.Preference
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.vk.qr.R

class PortalAppNotificationsDisabledPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Preference(context, attrs, defStyleAttr) {

    private var title: CharSequence = ""

    private var subtitle: CharSequence = ""

    private var actionButtonText: CharSequence = ""

    private var icon: Drawable? = null

    /**
     * Starts false, so the checkbox stays hidden until setCheckboxVisible(true) is called.
     */
    private var checkboxVisible: Boolean = false

    /**
     * The string is resolved from the resource id at once and stored, so a later resource change
     * is only shown after this is called again.
     */
    fun setActionButtonTextResource(res: Int) {
        actionButtonText = context.getString(res)
        notifyChanged()
    }

    fun setCheckboxVisible(value: Boolean) {
        if (checkboxVisible != value) {
            checkboxVisible = value
            notifyChanged()
        }
    }

    fun setSubtitle(value: CharSequence) {
        subtitle = value
        notifyChanged()
    }

    init {
        layoutResource = park.hotm.email.app.R.layout.portal_app_notifications_disabled_preference
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        view.findViewById<TextView>(R.id.title)!!.text = title
        view.findViewById<ImageView>(R.id.icon)!!.setImageDrawable(icon)

        view.findViewById<TextView>(com.vk.superapp.R.id.subtitle)!!.text = subtitle
        view.findViewById<TextView>(com.vk.search.R.id.action_button)!!.text = actionButtonText

        val checkbox = view.findViewById<View>(R.id.checkbox)!!
        // Only visibility is set; nothing in this class reads or writes a checked state, so the
        // checkbox view is handled as a plain View.
        checkbox.visibility = if (checkboxVisible) View.VISIBLE else View.GONE
    }

    override fun setIcon(icon: Drawable) {
        this.icon = icon
        notifyChanged()
    }

    override fun setTitle(title: CharSequence) {
        this.title = title
        notifyChanged()
    }

    override fun setIcon(iconResId: Int) {
        icon = ContextCompat.getDrawable(context, iconResId)
        notifyChanged()
    }

    override fun setTitle(titleResId: Int) {
        title = context.getString(titleResId)
        notifyChanged()
    }
}
