/*
 * Holds a table of int values as public static fields without final, so any code can read or
 * reassign them and every later read sees the change. The abstract class declares nothing else and
 * serves only as a namespace.
 */
package res;

public abstract class AttrIds {
    /**
     * Because the fields aren't final, they are not compile-time constants. Readers load the
     * current value at run time instead of having it inlined, and the fields can't be used as
     * switch case labels.
     */
    public static int attrId7f0300f3 = 2130903283;
    public static int attrId7f03010c = 2130903308;
    public static int attrId7f03010d = 2130903309;
    public static int attrId7f030117 = 2130903319;
    public static int attrId7f03011c = 2130903324;
    public static int attrId7f03012c = 2130903340;
    public static int attrId7f030148 = 2130903368;
    public static int attrId7f030157 = 2130903383;
    public static int attrId7f03016d = 2130903405;
    public static int attrId7f03016e = 2130903406;
    public static int attrId7f030002 = 2130903042;
    public static int attrId7f030003 = 2130903043;
    public static int attrId7f030005 = 2130903045;
    public static int attrId7f030009 = 2130903049;
    public static int attrId7f03000a = 2130903050;
    public static int attrId7f030017 = 2130903063;
    public static int attrId7f03001b = 2130903067;
    public static int attrId7f03001d = 2130903069;
    public static int attrId7f03001e = 2130903070;
    public static int attrId7f030026 = 2130903078;
    public static int attrId7f030027 = 2130903079;
    public static int attrId7f030028 = 2130903080;
    public static int attrId7f030033 = 2130903091;
    public static int attrId7f03004d = 2130903117;
    public static int attrId7f030052 = 2130903122;
    public static int attrId7f03005a = 2130903130;
    public static int attrId7f03005c = 2130903132;
    public static int attrId7f03005d = 2130903133;
    public static int attrId7f03005e = 2130903134;
    public static int attrId7f03005f = 2130903135;
    public static int attrId7f030063 = 2130903139;
    public static int attrId7f030078 = 2130903160;
    public static int attrId7f03008a = 2130903178;
    public static int attrId7f030090 = 2130903184;
    public static int attrId7f0300b9 = 2130903225;
    public static int attrId7f0300d3 = 2130903251;
}
