/*
 * A horizontal row of toggle buttons that acts as a single-choice control. setButtons rebuilds the
 * child TButtons from SelectorButton descriptions, picks each background by position and gives
 * every button equal width. Clicking an untoggled button toggles it alone, then calls that
 * button's own click listener and the selection listener with its index. clickButton drives the
 * same path from code, and refreshButtons rebuilds from the stored descriptions.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import ru.dalvalio.android.DimenRes;
import ru.dalvalio.android.DrawableIds;
import ru.dalvalio.android.tools.ThemeUtils;

public class Selector extends LinearLayout {
    public interface OnSelectedChangeListener {
        void onSelectedChanged(int i);
    }

    /**
     * The view must be a Selector; rebuilding discards the current toggles and restores each
     * description's selected flag.
     */
    public static void refreshButtons(View v) {
        Selector selector = (Selector) v;
        selector.setButtons(selector.buttons);
    }

    private SelectorButton[] buttons = new SelectorButton[0];
    OnSelectedChangeListener selectedChangeListener;
    TButton[] tButtons = new TButton[0];

    public Selector(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public Selector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public final void setOnSelectedChangeListener(OnSelectedChangeListener selectedChangeListener) {
        this.selectedChangeListener = selectedChangeListener;
    }

    public final void setButtons(SelectorButton... buttons) {
        this.buttons = buttons;
        // tButtons is indexed in parallel with buttons, which clickButton and the click handlers
        // rely on.
        tButtons = new TButton[buttons.length];
        removeAllViews();
        // All children share these params with weight 1, and the weight sum equals the count, so
        // three buttons each get a third of the width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT,
                1
        );
        setWeightSum(buttons.length);
        for (int i = 0; i < buttons.length; i++) {
            // One button gets the single background, index 0 the first, the final index the last
            // and all others the middle; e.g. indexes 0, 1, 2 get first, middle, last.
            int buttonBg = DrawableIds.selector_middle;
            if (buttons.length <= 1) {
                buttonBg = DrawableIds.selector_single;
            } else if (i == 0) {
                buttonBg = DrawableIds.selector_first;
            } else if (i >= buttons.length - 1) {
                buttonBg = DrawableIds.selector_last;
            }
            // The chosen id is resolved through ThemeUtils against the context before use as a
            // background.
            buttonBg = ThemeUtils.resolveResourceId(getContext(), buttonBg);
            tButtons[i] = buttons[i].createButton(getContext(), buttonBg);
            final int index = i;
            final OnClickListener clickListener = buttons[i].clickListener;
            tButtons[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the already toggled button does nothing, so listeners fire only
                    // when the selection actually changes.
                    if (tButtons[index].isToggled()) {
                        return;
                    }
                    // After this loop exactly the clicked button is toggled.
                    for (int j = 0; j < tButtons.length; j++) {
                        tButtons[j].setToggled(j == index);
                    }
                    // The per-button listener receives the Selector, not the clicked button.
                    if (clickListener != null) clickListener.onClick(Selector.this);
                    if (selectedChangeListener != null) selectedChangeListener.onSelectedChanged(index);
                }
            });
            addView(tButtons[i], layoutParams);
        }
    }

    public final void setPaddingDimen(int resId) {
        int p = getResources().getDimensionPixelSize(resId);
        setPadding(p, p, p, p);
    }

    /**
     * The index must lie within the current buttons or the array access throws; performClick runs
     * the same toggle and listener logic as a user tap.
     */
    public final void clickButton(int index) {
        tButtons[index].performClick();
    }

    public static class SelectorButton {
        /**
         * Shared by all selectors: read from the dimension resource on the first createButton and
         * reused afterwards.
         */
        private static int buttonPadding;
        public final OnClickListener clickListener;
        public final Boolean selected;
        public final String text;
        public final int textResId;

        /**
         * A text-only button starts untoggled and has no click listener.
         */
        public SelectorButton(String text) {
            this.textResId = 0;
            this.text = text;
            this.selected = false;
            this.clickListener = null;
        }

        public SelectorButton(int textResId, Boolean selected) {
            this(textResId, selected, null);
        }

        public SelectorButton(int textResId, Boolean selected, OnClickListener clickListener) {
            this.textResId = textResId;
            this.text = null;
            this.selected = selected;
            this.clickListener = clickListener;
        }

        public final TButton createButton(Context context, int buttonBg) {
            TButton button = new TButton(context);
            button.setBackgroundResource(buttonBg);
            button.setGravity(Gravity.CENTER);
            // Only the String constructor sets text, so a null text means the resource id is
            // shown.
            if (text == null) {
                button.setText(textResId);
            } else {
                button.setText(text);
            }
            button.setClickable(true);
            button.setToggled(selected);
            if (buttonPadding <= 0) {
                buttonPadding = context.getResources().getDimensionPixelSize(DimenRes.selector_button_padding);
            }
            button.setButtonPadding(buttonPadding);
            return button;
        }
    }
}
