/*
 * Keeps int values as public static, non-final fields of an abstract class that declares nothing
 * else. The class works as a namespace, and any code may overwrite an entry at run time.
 */
package res;

public abstract class DrawableIds {
    /**
     * The values are assigned when the class initializes on first use, and a reassignment after
     * that replaces the value for all later reads of the field.
     */
    public static int drawableId7f0800ab = 2131230891;
    public static int drawableId7f0800ac = 2131230892;
    public static int drawableId7f0800ad = 2131230893;
    public static int drawableId7f0800ae = 2131230894;
    public static int drawableId7f0800af = 2131230895;
    public static int drawableId7f0800b3 = 2131230899;
    public static int drawableId7f0800b7 = 2131230903;
    public static int drawableId7f0800ba = 2131230906;
    public static int drawableId7f0800c0 = 2131230912;
    public static int drawableId7f0800c1 = 2131230913;
    public static int drawableId7f0800d5 = 2131230933;
    public static int drawableId7f0800d6 = 2131230934;
    public static int drawableId7f0800d8 = 2131230936;
    public static int drawableId7f0800d9 = 2131230937;
    public static int drawableId7f0800da = 2131230938;
    public static int drawableId7f0800dc = 2131230940;
    /**
     * Without final these are not compile-time constants, so other classes read each value through
     * the field rather than getting the number inlined at compile time.
     */
    public static int drawableId7f080028 = 2131230760;
    public static int drawableId7f080029 = 2131230761;
    public static int drawableId7f08002a = 2131230762;
    public static int drawableId7f08002d = 2131230765;
    public static int drawableId7f08002e = 2131230766;
    public static int drawableId7f080030 = 2131230768;
    public static int drawableId7f080034 = 2131230772;
    public static int drawableId7f080036 = 2131230774;
    public static int drawableId7f080037 = 2131230775;
    public static int drawableId7f08003d = 2131230781;
    public static int drawableId7f08004f = 2131230799;
    public static int drawableId7f08005a = 2131230810;
    public static int drawableId7f08005b = 2131230811;
    public static int drawableId7f08005c = 2131230812;
    public static int drawableId7f08005d = 2131230813;
    public static int drawableId7f08005e = 2131230814;
    public static int drawableId7f080062 = 2131230818;
    public static int drawableId7f08006f = 2131230831;
    public static int drawableId7f080085 = 2131230853;
    public static int drawableId7f080090 = 2131230864;
    public static int drawableId7f0800a3 = 2131230883;
    public static int drawableId7f0800a4 = 2131230884;
    public static int drawableId7f0800a5 = 2131230885;
    public static int drawableId7f0800a8 = 2131230888;
    public static int drawableId7f0800a9 = 2131230889;
    public static int drawableId7f0800aa = 2131230890;
}
