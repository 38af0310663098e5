/*
 * A string setting edited in a dialog. The EditText is made once, in the constructor, and reused
 * for every opening: onCreateDialogView moves it into a fresh frame, onBindDialogView fills it
 * with the current text, and a confirmed close reads it back. setText is the one path that stores
 * a value, so both a confirmed edit and the initial value are persisted, shown as the summary and
 * redrawn.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A text setting edited in a dialog. The field is made by onAddEditTextToDialogView, which
 * subclasses override for another kind of field; the text is stored when the dialog is confirmed.
 */
public class EditTextPreference extends DialogPreference {

    /**
     * Outlives each dialog; the same field is re-parented into every new dialog view.
     */
    private EditText editText;
    private String text;

    public EditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs inside the constructor, so an overriding subclass method runs before that
        // subclass's own field initialisers.
        onAddEditTextToDialogView(context, attrs);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    /** Makes the dialog's field (setEditText). */
    protected void onAddEditTextToDialogView(Context context, AttributeSet attrs) {
        setEditText(new EditText(context, attrs));
    }

    public EditText getEditText() {
        return editText;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        persistString(text);
        setSummary(text);
        notifyChanged();
    }

    @Override
    protected View onCreateDialogView() {
        // The field still has the previous dialog's frame as its parent, and a view can have only
        // one parent, so adding it to the new frame without first removing it would throw.
        ViewGroup parent = (ViewGroup) editText.getParent();
        if (parent != null) {
            parent.removeView(editText);
        }
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return frame;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Refills the field on every opening, so text typed into a cancelled dialog does not show
        // up again.
        editText.setText(text);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            String value = editText.getText().toString();
            // A change listener returning false vetoes the edit; the typed value is dropped and
            // the stored text stays.
            if (callChangeListener(value)) {
                setText(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, it reads the persisted string, with the current text as the fallback;
        // otherwise it uses the XML default from onGetDefaultValue. Either way the value goes
        // through setText and is stored.
        setText(restoreValue ? getPersistedString(text) : (String) defaultValue);
    }
}
