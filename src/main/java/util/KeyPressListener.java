package util;

import android.view.KeyEvent;
import android.view.View;

// Key listener of a text field that reacts to the Enter key only
public abstract class KeyPressListener implements View.OnKeyListener {

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            return onKeyPressed(v, event);
        }
        return false;
    }

    protected abstract boolean onKeyPressed(View v, KeyEvent event);
}
