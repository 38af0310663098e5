/*
 * Two-state preference drawn with its own layout, which keeps its title and icon in private fields
 * instead of the base Preference's. Each setter stores the value and calls notifyChanged, which
 * makes the list rebind. onBindView then copies the title, the icon and the checkbox state into
 * the row's views.
 */
package ru.pelraro.ui.fragments.settings

import android.content.Context
import android.graphics.drawable.Drawable
import android.preference.TwoStatePreference
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.vk.qr.R

class MailCheckboxPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TwoStatePreference(context, attrs, defStyleAttr) {

    private var title: CharSequence = ""
    private var icon: Drawable? = null
    private var checkboxVisible: Boolean = true

    /**
     * Calls notifyChanged only when the value actually changes, so repeated calls with the same
     * value trigger no rebind.
     */
    fun setCheckboxVisible(value: Boolean) {
        if (checkboxVisible != value) {
            checkboxVisible = value
            notifyChanged()
        }
    }

    init {
        layoutResource = park.hotm.email.app.R.layout.mail_checkbox_preference
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        view.findViewById<TextView>(R.id.title)!!.text = title

        val iconView = view.findViewById<ImageView>(R.id.icon)!!.apply {
            setImageDrawable(icon)
        }
        // The icon is dimmed to 0.48 alpha while the preference is disabled; the title is not
        // dimmed here.
        iconView.alpha = if (isEnabled) 1.0f else 0.48f

        val checkbox = view.findViewById<CheckBox>(R.id.checkbox)!!
        if (checkboxVisible) {
            checkbox.visibility = View.VISIBLE
            checkbox.isChecked = isChecked
        } else {
            // GONE rather than INVISIBLE, so the hidden checkbox takes no space in the row and its
            // checked state is not updated.
            checkbox.visibility = View.GONE
        }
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

    companion object

}
