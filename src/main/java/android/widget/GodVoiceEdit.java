/*
 * Builds a horizontal row of a text box that fills the free width and a send button, and keeps an
 * optional counter view showing MAX_LENGTH minus the typed length. Every text change recomputes
 * the counter. The keyboard's send action clicks the button while it is enabled, so the listener
 * given to setOnButtonClickListener handles both the button and the keyboard. setEnabled switches
 * both children together.
 */
package android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import app.achievements.R;
import app.util.SimpleTextWatcher;

/**
 * The god's voice input: a text box with a send button. The char counter view (set by the
 * caller) shows how many of the allowed characters are left; the callers check the limit on send.
 * Used from layouts as {@code <android.widget.GodVoiceEdit>}.
 */
public class GodVoiceEdit extends LinearLayout {
    /**
     * Only the counter uses this length; typing past it is not blocked here, it just shows as a
     * negative count.
     */
    public static final int MAX_LENGTH = 120;

    private EditText edit;
    private Button button;
    private TextView charCntView;
    /**
     * The counter view's own colors, saved so they can be put back once the count stops being
     * negative.
     */
    private ColorStateList charCntColors;

    public GodVoiceEdit(Context context) {
        this(context, null);
    }

    public GodVoiceEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        edit = new EditText(context);
        edit.setHint(R.string.godVoiceHint);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        edit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a send action with the button enabled is handled; returning false lets the
                // editor handle any other action in its default way.
                if (actionId == EditorInfo.IME_ACTION_SEND && button.isEnabled()) {
                    button.performClick();
                    return true;
                }
                return false;
            }
        });
        edit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateCharCount();
            }
        });
        addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        button = new Button(context);
        button.setText(R.string.godVoiceSend);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCharCntView(TextView view) {
        charCntView = view;
        // Colors are taken before any red is applied, so the restore in updateCharCount goes back
        // to the view's own colors; a null view clears both fields.
        charCntColors = view != null ? view.getTextColors() : null;
        updateCharCount();
    }

    private void updateCharCount() {
        if (charCntView == null) {
            return;
        }
        // For example, 125 typed characters give left = -5, shown as "-5" in red, and 120
        // characters give 0 in the normal colors.
        int left = MAX_LENGTH - edit.length();
        charCntView.setText(String.valueOf(left));
        if (left < 0) {
            charCntView.setTextColor(Color.RED);
        } else if (charCntColors != null) {
            charCntView.setTextColor(charCntColors);
        }
    }

    public void setText(String text) {
        edit.setText(text);
        edit.setSelection(edit.length());
    }

    public String getText() {
        return edit.getText().toString();
    }

    public void setSelection(int start, int end) {
        int length = edit.length();
        // Both ends are clamped to 0..length, so with 10 characters a request for (-3, 15) selects
        // 0 to 10.
        edit.setSelection(Math.min(Math.max(start, 0), length), Math.min(Math.max(end, 0), length));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Skips the children while the constructor has not yet created them and edit is still
        // null.
        if (edit != null) {
            edit.setEnabled(enabled);
            button.setEnabled(enabled);
        }
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }
}
