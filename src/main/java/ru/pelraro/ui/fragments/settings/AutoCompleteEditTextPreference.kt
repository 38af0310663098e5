/*
 * Settings preference whose dialog holds an AutoCompleteTextView instead of a plain text field,
 * offering the entries of a string array resource as suggestions. Tapping the field shows the full
 * suggestion list, and a long press empties it. All three constructors only pass their arguments
 * on to EditTextPreference.
 */
package ru.pelraro.ui.fragments.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import park.hotm.email.app.R
import ru.pelraro.theme.context.ThemedContext

class AutoCompleteEditTextPreference : EditTextPreference {
    override fun onAddEditTextToDialogView(context: Context, attrs: AttributeSet?) {
        val editText = AutoCompleteTextView(ThemedContext.Builder(context).build(), attrs)
        editText.setOnClickListener { v -> showDropDownOnClick(editText, v) }
        editText.setOnLongClickListener { v -> clearTextOnLongClick(editText, v) }
        // With a threshold of 1, suggestions start filtering after the first typed character.
        editText.threshold = 1
        val array = context.resources.getStringArray(R.array.test_urls)
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, array)
        editText.setAdapter(adapter)
        this.editText = editText
        editText.id = R.id.edit
    }

    private fun showDropDownOnClick(editText: AutoCompleteTextView, v: View?) {
        editText.showDropDown()
    }

    private fun clearTextOnLongClick(editText: AutoCompleteTextView, v: View?): Boolean {
        editText.text.clear()
        // Returning true consumes the long press, so no further long-click handling runs after the
        // text is cleared.
        return true
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context) : super(context, null) {
    }
}
