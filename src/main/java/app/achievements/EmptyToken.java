/*
 * Declares a final class with no members, carrying no state whatsoever.
 */
package app.achievements;

public final class EmptyToken {
}
