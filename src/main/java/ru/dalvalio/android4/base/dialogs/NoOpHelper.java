/*
 * Holds noOp, an empty static method that does nothing when called.
 */
package ru.dalvalio.android4.base.dialogs;

public final class NoOpHelper {
    public NoOpHelper() {
        // no-op
    }

    public static void noOp() {
    }
}
