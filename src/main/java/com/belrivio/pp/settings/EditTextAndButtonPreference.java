package com.belrivio.pp.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageButton;

/**
 * An EditTextPreference whose dialog has a button beside the text field (SettingsFragment opens
 * the folder picker with it).
 */
@SuppressWarnings("deprecation")
public class EditTextAndButtonPreference extends EditTextPreference {
    private final ImageButton button;

    public EditTextAndButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new ImageButton(context);
    }

    public String getValue() {
        return getText();
    }

    public void setValue(String value) {
        setText(value);
    }

    public ImageButton getButton() {
        return button;
    }

    public EditText getInputField() {
        return getEditText();
    }

    /**
     * The button follows the text field in the field's container; it is taken out of the previous
     * dialog first.
     */
    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        super.onAddEditTextToDialogView(dialogView, editText);
        ViewParent old = button.getParent();
        if (old instanceof ViewGroup)
            ((ViewGroup) old).removeView(button);
        ViewParent container = editText.getParent();
        if (container instanceof ViewGroup)
            ((ViewGroup) container).addView(button, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
