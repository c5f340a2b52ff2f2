package com.belrivio.pp.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * An EditTextPreference whose dialog has a button beside the text field (SettingsFragment opens
 * the folder picker with it).
 */
@SuppressWarnings("deprecation")
public class EditTextAndButtonPreference extends EditTextPreference {
    private final ImageButton button;

    public EditTextAndButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A single button serves every dialog this preference opens, so it is moved from one
        // dialog to the next.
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
     * The text field and the button share one row in the field's container; the button is taken
     * out of the previous dialog first.
     */
    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        super.onAddEditTextToDialogView(dialogView, editText);
        ViewParent old = button.getParent();
        // A view may have only one parent; adding it while it still has one throws
        // IllegalStateException.
        if (old instanceof ViewGroup)
            ((ViewGroup) old).removeView(button);
        ViewParent container = editText.getParent();
        if (container instanceof ViewGroup) {
            ((ViewGroup) container).removeView(editText);
            LinearLayout row = new LinearLayout(getContext());
            // Width 0 with weight 1 gives the field all the row space the button does not take.
            row.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(button, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((ViewGroup) container).addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
