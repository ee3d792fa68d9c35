/*
 * Provides a static method that does nothing and returns immediately when called.
 */
package app.achievements;

public final class NoOpHelper {
    public static void noOp() {
    }
}
