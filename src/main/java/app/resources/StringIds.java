/*
 * Groups four fixed integer identifiers as public static constants that callers read directly,
 * without creating an instance.
 */
package app.resources;

public final class StringIds {
  public static final int stringIdOne = 2132017157;

  public static final int stringIdTwo = 2132017703;

  public static final int stringIdThree = 2132017715;

  public static final int stringIdFour = 2132017716;
}
