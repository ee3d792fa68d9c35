/*
 * Declares a final, memberless class; it carries no state or logic.
 */
package app.achievements;

public final class EmptyHolder {
}
