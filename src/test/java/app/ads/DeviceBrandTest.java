/*
 * Checks the brand group that DeviceBrand derives from the Build brand and manufacturer, reloading
 * the class for each device. Also checks that SplashPolicy equality and hashing follow both of its
 * fields.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceBrandTest {
    /** DeviceBrand reads the brand once, when its class starts, so each device gets the class anew. */
    private static String group(String brand, String manufacturer) throws Exception {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(manufacturer);
        URL classes = new File("target/classes").toURI().toURL();
        // Child-first only for DeviceBrand: every other class comes from the parent loader, so the
        // reloaded class sees the same shadowed Build.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes}, DeviceBrand.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(DeviceBrand.class.getName())) return super.loadClass(name, resolve);
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        }) {
            Class<?> fresh = loader.loadClass(DeviceBrand.class.getName());
            // The fresh class differs from the one compiled against, so INSTANCE and brandGroup
            // are reached by reflection.
            return (String) fresh.getMethod("brandGroup").invoke(fresh.getField("INSTANCE").get(null));
        }
    }

    @Test
    public void brandGroupsWithXiaomiTestedFirst() throws Exception {
        assertEquals("vivo", group("vivo", "x"));
        assertEquals("vivo", group("IQOO", "x"));
        assertEquals("vivo", group("x", "vivo"));
        // Matching ignores case, and the xiaomi brands win over a vivo manufacturer, so "Redmi"
        // with "vivo" groups as xiaomi.
        assertEquals("xiaomi", group("Redmi", "vivo"));
        assertEquals("xiaomi", group("poco", "x"));
        assertEquals("xiaomi", group("x", "Xiaomi"));
        assertEquals("other", group("samsung", "samsung"));
    }

    @Test
    public void splashPoliciesAreEqualExactlyWhenBothFieldsMatch() {
        assertEquals(new SplashPolicy(true, 10), new SplashPolicy(true, 10));
        // 38171 is 31 * 1231 + 10, where 1231 is Boolean.hashCode(true), so both fields feed the
        // hash in order.
        assertEquals(38171, new SplashPolicy(true, 10).hashCode());
        assertNotEquals(new SplashPolicy(true, 10), new SplashPolicy(false, 10));
        assertNotEquals(new SplashPolicy(true, 10), new SplashPolicy(true, 11));
    }
}
