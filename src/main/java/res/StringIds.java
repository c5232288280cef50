/*
 * Holds four int values as public static, non-final fields.
 */
package res;

public abstract class StringIds {
    public static int stringId7f0f0005 = 2131689477;
    public static int stringId7f0f0131 = 2131689777;
    public static int stringId7f0f013d = 2131689789;
    public static int stringId7f0f013e = 2131689790;
}
