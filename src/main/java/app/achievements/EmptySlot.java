/*
 * Declares a final class with no members, holding no data or behavior.
 */
package app.achievements;

public final class EmptySlot {
}
