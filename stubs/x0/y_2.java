/*
 * x0.y_2: part of a small stand-in for the tutorial bubble library (the BubbleShowCase API) that
 * TutorialController calls under its obfuscated x0.* names. Told when the user skips a sequence
 * (x0.n_2) with the "Skip" action of its bubble; no further bubble of that sequence is shown.
 */
package x0;

public interface y_2 {
    void a();
}
