/*
 * x0.w_2: part of a small stand-in for the tutorial bubble library (the BubbleShowCase API) that
 * TutorialController calls under its obfuscated x0.* names. Told when a sequence (x0.n_2) has shown
 * its last bubble and that bubble was dismissed.
 */
package x0;

public interface w_2 {
    void a();
}
