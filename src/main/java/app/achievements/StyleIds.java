/*
 * Groups three fixed int values, 2132017152, 2132017160 and 2132017161, as static constants read
 * without an instance.
 */
package app.achievements;

public final class StyleIds {
  public static final int res_7f140000 = 2132017152;

  public static final int res_7f140008 = 2132017160;

  public static final int res_7f140009 = 2132017161;

  public StyleIds() {
  }
}
