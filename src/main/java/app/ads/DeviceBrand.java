/*
 * Classifies the device by substring checks on Build.BRAND and Build.MANUFACTURER, lowercased once
 * when the class initializes. brandGroup tests xiaomi before vivo, so a device matching both
 * reports "xiaomi".
 */
package app.ads;

import android.os.Build;

import java.util.Locale;

import kotlin.text.StringsKt;

public final class DeviceBrand {
    public static final DeviceBrand INSTANCE = new DeviceBrand();

    /**
     * Locale.ROOT keeps the lowercasing independent of the device language.
     */
    public static final String brand = Build.BRAND.toLowerCase(Locale.ROOT);
    public static final String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);

    public final boolean isVivo() {
        // An "iqoo" brand also counts as vivo.
        return StringsKt.contains(brand, "vivo", false)
                || StringsKt.contains(brand, "iqoo", false)
                || StringsKt.contains(manufacturer, "vivo", false);
    }

    public final boolean isXiaomi() {
        return StringsKt.contains(brand, "xiaomi", false)
                || StringsKt.contains(brand, "redmi", false)
                || StringsKt.contains(brand, "poco", false)
                || StringsKt.contains(manufacturer, "xiaomi", false);
    }

    public final String brandGroup() {
        if (isXiaomi()) return "xiaomi";
        if (isVivo()) return "vivo";
        return "other";
    }
}
