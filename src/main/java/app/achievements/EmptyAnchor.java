/*
 * Declares a final class with no members, holding no state or behavior.
 */
package app.achievements;

public final class EmptyAnchor {
}
