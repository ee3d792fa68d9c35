/*
 * x0.l_2: part of a small stand-in for the tutorial bubble library (the BubbleShowCase API) that
 * TutorialController calls under its obfuscated x0.* names; no registry serves that library.
 * Written from its callers. The builder of one bubble (x0.j_2) shown in the activity's window:
 * F = its listener, f = no close action, H = its id, e = description, c = background colour,
 * C = title, K = the view it points at, b = the side of the bubble its arrow is on.
 */
package x0;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class l_2 {
    final Activity activity;
    m_2 listener;
    boolean closeActionDisabled;
    String id;
    CharSequence description;
    int backgroundColor = Color.DKGRAY;
    String title;
    View target;
    j_2.a_2 arrowPosition;

    public l_2(Activity activity) {
        this.activity = activity;
    }

    public l_2 F(m_2 listener) {
        this.listener = listener;
        return this;
    }

    public l_2 f(boolean disableCloseAction) {
        this.closeActionDisabled = disableCloseAction;
        return this;
    }

    public l_2 H(String id) {
        this.id = id;
        return this;
    }

    public l_2 e(CharSequence description) {
        this.description = description;
        return this;
    }

    public l_2 c(int color) {
        this.backgroundColor = color;
        return this;
    }

    public l_2 C(String title) {
        this.title = title;
        return this;
    }

    public l_2 K(View target) {
        this.target = target;
        return this;
    }

    public l_2 b(j_2.a_2 arrowPosition) {
        this.arrowPosition = arrowPosition;
        return this;
    }

    j_2 build() {
        return new j_2(this);
    }
}
