/*
 * Declares a final class with no fields, methods or behavior at all.
 */
package app.achievements;

public final class EmptyBlank {
}
