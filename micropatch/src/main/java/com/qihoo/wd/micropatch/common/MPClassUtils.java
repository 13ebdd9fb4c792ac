package com.qihoo.wd.micropatch.common;

public class MPClassUtils {

    private static final String CLASS_PREFIX = "com/qihoo/wd/micropatch";

    private static final String[] CLASS_IGNORE = new String[]{
            "org/objectweb/asm/Opcodes",
            "org/objectweb/asm/ClassVisitor",
            "java/util/UUID",
            "java/util/UUID$Holder",
            "sun/security/provider/SecureRandom"
    };

    /**
     * whether the class or its class loader belongs to the micropatch engine
     * @param internalName class internal name
     * @param loader class loader
     * @return whether it is a micropatch engine inner class
     */
    public static boolean isInFamily(String internalName, ClassLoader loader) {
        return (internalName != null && isInPrefix(internalName)) || (loader != null && isInPrefix(normalizeClassName(loader.getClass().getName())));
    }

    public static boolean isIgnore(final String className) {
        for (String ignoreName : CLASS_IGNORE) {
            if (className.startsWith(ignoreName)) {
                return true;
            }
        }
        return false;
    }

    public static String normalizeClassName(String className) {
        return className.replace(".", "/");
    }

    private static boolean isInPrefix(String internalName) {
        return internalName.startsWith(CLASS_PREFIX);
    }
}
