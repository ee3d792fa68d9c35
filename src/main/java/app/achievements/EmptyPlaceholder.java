/*
 * Declares a final class with no members, so nothing to configure.
 */
package app.achievements;

public final class EmptyPlaceholder {
}
