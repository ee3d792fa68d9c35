/*
 * Groups two fixed int values, 2131034119 and 2131034120, as static constants read without an
 * instance.
 */
package app.achievements;

public final class LayoutIds {
  public static final int res_7f050007 = 2131034119;

  public static final int res_7f050008 = 2131034120;

  public LayoutIds() {
  }
}
