/*
 * Declares an empty final class; it has no state or methods.
 */
package app.achievements;

public final class EmptyReserve {
}
