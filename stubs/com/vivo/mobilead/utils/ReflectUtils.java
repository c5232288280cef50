// Stand-in for the vivo ad SDK's reflection helpers.
package com.vivo.mobilead.utils;

public final class ReflectUtils {
    private ReflectUtils() {
    }

    public static Object invokeMethod(Object target, String name, Class[] types, Object[] args) throws Exception {
        return target.getClass().getMethod(name, types).invoke(target, args);
    }

    public static Object newInstance(Class type, Class[] types, Object[] args) throws Exception {
        return type.getConstructor(types).newInstance(args);
    }
}
