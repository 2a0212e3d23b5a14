/*
 * Puts a KeyboardView, built from a keyboard XML layout, in place of the system keyboard for a
 * single EditText. Once registerEditText has run, focusing or clicking that field shows the view
 * and hides any system soft keyboard. Losing focus hides the view again. The view reports key
 * presses back to this object as a listener: onKey handles single key codes and delete, and onText
 * writes text over the field's current selection. registerEditText must be called before any key
 * arrives, because both handlers write to the registered field.
 */
package functions.math.org.mathi.helpers;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Shows the math keyboard in place of the system's soft keyboard; each key edits the field at its cursor. */
public class CustomKeyboard implements KeyboardView.OnKeyboardActionListener {

    private final Activity host;
    private final KeyboardView keyboardView;
    /**
     * Set by registerEditText and null until then. Only the most recently registered field
     * receives keys.
     */
    private EditText editText;

    public CustomKeyboard(Activity host, KeyboardView keyboardView, int layoutId) {
        this.host = host;
        this.keyboardView = keyboardView;
        keyboardView.setKeyboard(new Keyboard(host, layoutId));
        // Turns off the popup that would show each pressed key above the keyboard.
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(this);
    }

    /** Shows this keyboard for the field resid under root whenever the field is focused or clicked. */
    public void registerEditText(View root, int resid) {
        editText = root.findViewById(resid);
        // Keeps the system keyboard from opening when the field gains focus, so only this keyboard
        // appears.
        editText.setShowSoftInputOnFocus(false);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    show(view);
                } else {
                    keyboardView.setVisibility(View.GONE);
                }
            }
        });
        // Tapping a field that already has focus fires no focus change, so a click must also show
        // the keyboard.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(view);
            }
        });
    }

    private void show(View view) {
        keyboardView.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any system soft keyboard that is already open for this window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Delete removes one character before the selection start and does nothing at position 0.
        // For example, with "sqrt(x)*pi" and the cursor at 6, it removes the 'x' at index 5.
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            Editable text = editText.getText();
            int start = editText.getSelectionStart();
            if (start > 0) {
                text.delete(start - 1, start);
            }
        } else {
            // Any other key code is inserted as a single character. For example, code 50 inserts
            // "2".
            onText(String.valueOf((char) primaryCode));
        }
    }

    @Override
    public void onText(CharSequence text) {
        // Replaces the selected range with the text. When nothing is selected, start equals end,
        // so the text is simply inserted at the cursor.
        editText.getText().replace(editText.getSelectionStart(), editText.getSelectionEnd(), text);
    }

    /**
     * This callback and the swipe callbacks below are required by the listener interface and do
     * nothing here.
     */
    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
