/*
 * x0.n_2: part of a small stand-in for the tutorial bubble library (the BubbleShowCase API) that
 * TutorialController calls under its obfuscated x0.* names; no registry serves that library.
 * Written from its callers. A sequence of bubbles shown one after another: b(step) adds a step,
 * i(listener) is told when the user skips the sequence, c(listener) when its last bubble is dismissed,
 * g() shows the first bubble; each dismissed bubble brings up the next one.
 */
package x0;

import java.util.ArrayList;
import java.util.List;

public class n_2 {
    private final List<l_2> steps = new ArrayList<>();
    private y_2 skipListener;
    private w_2 finishListener;
    private int next = 0;

    public n_2 i(y_2 listener) {
        skipListener = listener;
        return this;
    }

    public n_2 b(l_2 step) {
        steps.add(step);
        return this;
    }

    public n_2 c(w_2 listener) {
        finishListener = listener;
        return this;
    }

    public void g() {
        showNext();
    }

    private void showNext() {
        if (next >= steps.size()) {
            if (finishListener != null) {
                finishListener.a();
            }
            return;
        }
        j_2 bubble = steps.get(next++).build();
        // without a window to show it in, the sequence stops here
        bubble.show(this::showNext, skipListener == null ? null : this::skip);
    }

    private void skip() {
        next = steps.size();
        skipListener.a();
    }
}
