/*
 * Low-level JVM access: reflection on the private static field theUnsafe yields the
 * sun.misc.Unsafe singleton, and the environment is listed as name=value strings.
 */
package com.qihoo.wd.micropatch.common;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import sun.misc.Unsafe;

public class JVMUtil {

    public static Unsafe getUnsafe() throws Exception {
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        // Passing null to get works because the field is static.
        return (Unsafe) field.get(null);
    }

    /**
     * The process environment as "name=value" strings.
     */
    public static ArrayList getEnv() {
        ArrayList<String> env = new ArrayList<String>();
        for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
            env.add(entry.getKey() + "=" + entry.getValue());
        }
        return env;
    }
}
