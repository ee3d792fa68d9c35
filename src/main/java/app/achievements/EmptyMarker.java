/*
 * Declares an empty final class with no fields and no methods.
 */
package app.achievements;

public final class EmptyMarker {
}
