package app.ads;

import android.os.Build;

import java.util.Locale;

public final class DeviceBrand {
    public static final DeviceBrand INSTANCE = new DeviceBrand();

    /**
     * Locale.ROOT keeps the lowercasing independent of the device language.
     */
    public static final String brand = Build.BRAND.toLowerCase(Locale.ROOT);
    public static final String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);

    public final boolean isVivo() {
        return u4.s_2.J(brand, "vivo", false, 2, null)
                || u4.s_2.J(brand, "iqoo", false, 2, null)
                || u4.s_2.J(manufacturer, "vivo", false, 2, null);
    }

    public final boolean isXiaomi() {
        return u4.s_2.J(brand, "xiaomi", false, 2, null)
                || u4.s_2.J(brand, "redmi", false, 2, null)
                || u4.s_2.J(brand, "poco", false, 2, null)
                || u4.s_2.J(manufacturer, "xiaomi", false, 2, null);
    }

    public final String brandGroup() {
        // Xiaomi is tested first, so a device matching both groups reports "xiaomi".
        if (isXiaomi()) return "xiaomi";
        if (isVivo()) return "vivo";
        return "other";
    }
}
