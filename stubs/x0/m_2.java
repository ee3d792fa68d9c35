/*
 * x0.m_2: part of a small stand-in for the tutorial bubble library (the BubbleShowCase API) that
 * TutorialController calls under its obfuscated x0.* names; no registry serves that library.
 * Written from its callers. The listener of one bubble (x0.j_2):
 * a = its close action was clicked, b = the highlighted target was clicked (the bubble is already
 * dismissed then), c = the dimmed background was clicked, d = the bubble itself was clicked.
 */
package x0;

public interface m_2 {
    void a(j_2 bubble);

    void b(j_2 bubble);

    void c(j_2 bubble);

    void d(j_2 bubble);
}
