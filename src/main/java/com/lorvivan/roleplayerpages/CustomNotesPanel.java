/*
 * Drives a notes box inside a given root view, made of a text field, an open button, a save button
 * and a background layer that the constructor looks up by id. bind loads the text, resets the
 * controls to their idle state and wires the listeners. Pressing open shows the field and the
 * keyboard, typing reveals the save button, and pressing save hides the keyboard and the controls
 * and then reports to the callback. The root view's own visibility is toggled separately through
 * showNotesBox and hideNotesBox.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class CustomNotesPanel {
    private ValueCallback2 callback;
    private EditText textField;
    private View openButton;
    private View saveButton;
    private View backgroundView;
    private View root;
    private TextWatcher textWatcher;

    private Context getContext() {
        return root.getContext();
    }

    /**
     * Leaves the text field visible only when it holds non-blank text, so saved notes stay
     * readable while an empty field is hidden along with the background.
     */
    private void hideControls(boolean hideSave) {
        backgroundView.setVisibility(View.GONE);
        if (!Utils.hasNonBlankText(getText())) textField.setVisibility(View.INVISIBLE);
        if (hideSave) saveButton.setVisibility(View.GONE);
    }

    private void showControls(boolean showSave) {
        backgroundView.setVisibility(View.VISIBLE);
        textField.setVisibility(View.VISIBLE);
        if (showSave) saveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Save stays hidden here; it appears only once the text watcher sees a change.
     */
    private void openEditing() {
        textField.setVisibility(View.VISIBLE);
        showControls(false);
        Utils.showKeyboard(getContext(), textField);
    }

    private void closeEditing() {
        KeyboardLayoutListener.hideKeyboard(getContext(), textField);
        hideControls(true);
        // The callback receives only the fixed value 1, not the text; getText returns the current
        // content.
        if (callback != null) callback.onChanged(1);
    }

    /**
     * Falls back to an empty string when the constructor got a null root and never looked up the
     * field.
     */
    public String getText() {
        if (textField != null) return textField.getText().toString();
        return "";
    }

    public void hideNotesBox() {
        if (root != null) root.setVisibility(View.INVISIBLE);
    }

    public void bind(String text, ValueCallback2 listener) {
        setCallback(listener);
        showNotesBox();
        hideControls(true);

        // Drops the watcher from an earlier bind so repeated binds do not stack listeners, and so
        // the setText below does not fire showControls.
        if(textWatcher != null) {
            textField.removeTextChangedListener(textWatcher);
            textWatcher = null;
        }

        if (Utils.hasNonBlankText(text)) {
            textField.setVisibility(View.VISIBLE);
            textField.setText(text);
        } else {
            openButton.setVisibility(View.VISIBLE);
            textField.setText("");
            textField.setVisibility(View.INVISIBLE);
        }

        // Added only after the text is set, so loading the stored notes does not count as an edit;
        // any later change shows the controls together with the save button.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                showControls(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        textField.addTextChangedListener(textWatcher);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeEditing();
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditing();
            }
        });
    }

    public void setCallback(ValueCallback2 callback) {
        this.callback = callback;
    }

    public void showNotesBox() {
        if (root != null) root.setVisibility(View.VISIBLE);
    }

    /**
     * With a null root nothing is assigned and every view stays null; getText, showNotesBox and
     * hideNotesBox handle that case.
     */
    public CustomNotesPanel(View root, ValueCallback2 callback) {
        if (root == null) return;
        this.root = root;
        this.callback = callback;
        textField = (EditText) root.findViewById(R.id.customNotes_edtxt);
        openButton = root.findViewById(R.id.customNotes_btnOpen);
        saveButton = root.findViewById(R.id.customNotes_btnSave);
        backgroundView = root.findViewById(R.id.customNotes_bg);
    }
}
