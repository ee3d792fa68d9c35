/*
 * Declares an empty final class with no fields or methods defined.
 */
package app.achievements;

public final class EmptyStub {
}
