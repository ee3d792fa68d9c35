/*
 * Groups three fixed int values, 2131165597 through 2131165599 in steps of one, as static
 * constants read without an instance.
 */
package app.achievements;

public final class DimenIds {
  public static final int res_7f07019d = 2131165597;

  public static final int res_7f07019e = 2131165598;

  public static final int res_7f07019f = 2131165599;

  public DimenIds() {
  }
}
