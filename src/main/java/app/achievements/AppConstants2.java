/*
 * Declares an empty, final class that has no members or behavior.
 */
package app.achievements;

public final class AppConstants2 {}
