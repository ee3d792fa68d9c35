/*
 * Holds the single fixed int 2130772000 as a static constant that callers read without an
 * instance.
 */
package app.achievements;

public final class ThemeIds {
  public static final int res_7f010020 = 2130772000;

  public ThemeIds() {
  }
}
