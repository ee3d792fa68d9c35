/*
 * Declares a memberless final class that stores nothing and does nothing.
 */
package app.achievements;

public final class EmptySpacer {
}
