/*
 * Groups int values as public static fields without final, readable and reassignable from
 * anywhere. Nothing else is declared in the abstract class.
 */
package res;

public abstract class DimenIds {
    public static int dimenId7f060016 = 2131099670;
    public static int dimenId7f060017 = 2131099671;
    public static int dimenId7f060029 = 2131099689;
    public static int dimenId7f06002a = 2131099690;
    public static int dimenId7f060036 = 2131099702;
    public static int dimenId7f060037 = 2131099703;
    public static int dimenId7f060081 = 2131099777;
    public static int dimenId7f060082 = 2131099778;
    public static int dimenId7f060084 = 2131099780;
    public static int dimenId7f060085 = 2131099781;
}
