/*
 * Converts between Java source type names, JVM internal names and descriptors, builds rule
 * strings, and finds the common superclass of two classes by parsing their class files. The
 * conversion helpers chain: toMethodDescriptor splits a parameter list and sends each name through
 * toDescriptor, which falls back to toTypeDescriptor and primitiveDescriptor. commonSuperName
 * reads class bytes through a class loader into ClassStructure objects and walks their superclass
 * chains.
 */
package com.qihoo.wd.micropatch.advice;

import com.qihoo.wd.micropatch.structure.ClassStructure;
import com.qihoo.wd.micropatch.structure.ClassStructureFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.objectweb.asm.Type;

public class TypeNames {
    /**
     * Chosen once when this class is loaded: "MPENG" followed by a random UUID with dashes turned
     * into underscores, which keeps it made only of letters, digits and underscores.
     */
    public static final String uniquePrefix = "MPENG" + UUID.randomUUID().toString().replaceAll("-", "_");

    /**
     * Expects slash-separated internal names, because findCommonSuper appends ".class" to them to
     * locate resources and answers in that same form.
     */
    public static String commonSuperName(String type1, String type2, ClassLoader classLoader) {
        return findCommonSuper(type1, type2, classLoader);
    }

    /**
     * Null or empty names come back unchanged; otherwise dots become slashes, e.g.
     * java.lang.String becomes java/lang/String.
     */
    public static String toInternalName(String typeName) {
        if(StringUtils.isEmpty(typeName)) {
            return typeName;
        }
        return typeName.replace('.', '/');
    }

    private static String formatMethodRef(String className,String methodName) {
        return String.format("className(%s).m(%s)",className,methodName);
    }

    public static String formatClassRef(String className) {
        return String.format("className(%s)",className);
    }

    public static String formatIfaces(String ifaces) {
        return String.format("ifaces(%s)",ifaces);
    }

    public static String formatExt(String ext) {
        return String.format("ext(%s)",ext);
    }

    /**
     * Example: formatRule("a.B", "run", "int", "X", "Y", "void") gives
     * "className(a.B).m(run)->params(int).ext(X).ifaces(Y).return(void)".
     */
    public static String formatRule(String javaClassName, String javaMethodName, String params, String ext, String ifaces, String ret) {
        return String.format("%s->params(%s).ext(%s).ifaces(%s).return(%s)", formatMethodRef(javaClassName,javaMethodName), params, ext, ifaces, ret);
    }

    /**
     * True for one-character names such as "I" and for L...; forms such as "Ljava/lang/String;";
     * dotted names and everything else count as source names.
     */
    public static boolean isDescriptor(String typeName) {
        return typeName.length() == 1 ||
                typeName.startsWith("L") && typeName.endsWith(";");
    }

    /**
     * Follows getCause down to the deepest throwable and returns its message, which may be null.
     */
    public static String rootMessage(Throwable t) {
        if (null != t.getCause()) {
            return rootMessage(t.getCause());
        }
        return t.getMessage();
    }

    public static String toDescriptor(String typeName) {
        if(typeName == null || typeName.equals("")) {
            return "";
        }
        // Already-formed descriptors pass through unchanged; source names are converted.
        return isDescriptor(typeName) ? typeName : toTypeDescriptor(typeName);
    }

    /**
     * Maps a primitive keyword or void to its one-letter descriptor; any other name yields an
     * empty string, which callers treat as the not-primitive signal.
     */
    public static String primitiveDescriptor(String type) {
        String result = "";
        if("void".equals(type)) {
            result = "V";
        }else if("boolean".equals(type)) {
            result = "Z";
        }else if("byte".equals(type)) {
            result = "B";
        }else if("char".equals(type)) {
            result = "C";
        }else if("short".equals(type)) {
            result = "S";
        }else if("int".equals(type)) {
            result = "I";
        }else if("long".equals(type)) {
            result = "J";
        }else if("float".equals(type)) {
            result = "F";
        }else if("double".equals(type)) {
            result = "D";
        }
        return result;
    }

    /**
     * Examples: "int" gives "I", "int[]" gives "[I", "java.lang.String[]" gives
     * "[Ljava/lang/String;" and "java.lang.String" gives "Ljava/lang/String;". Only one trailing
     * [] is stripped per call.
     */
    public static String toTypeDescriptor(String typeName) {
        String primitive = primitiveDescriptor(typeName);
        if(primitive != null && !primitive.equals("")) {
            return primitive;
        }
        if (typeName.endsWith("[]")) {
            String elementTypeName = StringUtils.removeEnd(typeName, "[]");
            String primitiveDescriptor = primitiveDescriptor(elementTypeName);
            return primitiveDescriptor!= null && !primitiveDescriptor.equals("") ? String.format("[%s", primitiveDescriptor) : String.format("[L%s;", toInternalName(elementTypeName));
        } else {
            return String.format("L%s;", toInternalName(typeName));
        }
    }

    public static String toVoidMethodDescriptor(String paramDesc) {
        return toMethodDescriptor(paramDesc,"void");
    }

    public static String toMethodDescriptor(String paramDesc, String returnTypeName) {
        // Example: "int, java.lang.String" with "void" yields "(ILjava/lang/String;)V". A blank
        // parameter list splits into one empty entry whose descriptor is empty and skipped, giving
        // "()V".
        String[] paramTypeNames = paramDesc.trim().split(",");
        String methodDescriptor = "";
        for (String paramTypeName : paramTypeNames) {
            String  sub = toDescriptor(paramTypeName.trim());
            if(sub != null && sub.length() != 0) {
                methodDescriptor+=(sub);
            }
        }
        // The return type goes straight to toTypeDescriptor, so it must be a source name such as
        // "void" rather than a descriptor like "V".
        return String.format("(%s)%s", methodDescriptor, toTypeDescriptor(returnTypeName));
    }

    public static String toDottedName(String internalName) {
        if(StringUtils.isEmpty(internalName)) {
            return internalName;
        }
        return internalName.replace('/', '.');
    }

    /**
     * A null array gives an empty array rather than null.
     */
    public static String[] toDottedNames(String[] typeNames) {
        if(null == typeNames) {
            return new String[0];
        }
        String[] result = new String[typeNames.length];
        for (int i = 0; i < typeNames.length; i++) {
            result[i] = toDottedName(typeNames[i]);
        }
        return result;
    }

    public static String[] classNames(Type[] argumentTypes) {
        if(null == argumentTypes) {
            return new String[0];
        }
        String[] result = new String[argumentTypes.length];
        for (int i = 0; i < argumentTypes.length; i++) {
            result[i] = argumentTypes[i].getClassName();
        }
        return result;
    }

    /**
     * Returns source-style names, e.g. "(ILjava/lang/String;)V" gives ["int", "java.lang.String"];
     * a malformed descriptor makes it return null instead of throwing.
     */
    public static String[] argumentClassNames(String methodDescriptor) {
        String[] typeNames = null;
        try {
            List<String> list = new ArrayList<String>();

            Type methodType = Type.getMethodType(methodDescriptor);
            Type[] argumentTypes = methodType.getArgumentTypes();
            for (Type argumentType : argumentTypes) {
                list.add(argumentType.getClassName());
            }
            typeNames = list.toArray(new String[0]);
        }catch (Throwable t) {

        }
        return typeNames;
    }

    public static String className(Type type) {
        return type.getClassName();
    }



    /**
     * Answers java/lang/Object whenever no loader is available, a class file can't be found, or
     * either side is an interface; otherwise it checks direct ancestry first and then climbs
     * type1's superclass chain.
     */
    private static String findCommonSuper(String type1, String type2, ClassLoader classLoader) {
        InputStream classType1Stream = null;
        InputStream classType2Stream = null;

        try {
            ClassLoader lookupLoader = classLoader;
            if(null == classLoader) {
                lookupLoader = ClassLoader.getSystemClassLoader();

            }
            if(null == lookupLoader) {
                return "java/lang/Object";
            }


            // "java/util/ArrayList" becomes the resource "java/util/ArrayList.class", so dotted
            // names would not be found here and would fall back to Object.
            classType1Stream = lookupLoader.getResourceAsStream(type1 + ".class");
            if(null == classType1Stream) {
                return "java/lang/Object";
            }
            classType2Stream = lookupLoader.getResourceAsStream(type2 + ".class");
            if(null == classType2Stream) {
                return "java/lang/Object";
            }

            final ClassStructure classInfo1 = ClassStructureFactory.createClassStructure(classType1Stream, lookupLoader);
            final ClassStructure classInfo2 = ClassStructureFactory.createClassStructure(classType2Stream, lookupLoader);

            // If one class is among the other's ancestors it is the common super and is returned
            // exactly as passed in.
            if(classInfo2.getAncestors().contains(classInfo1)) {
                return type1;
            }

            if(classInfo1.getAncestors().contains(classInfo2)) {
                return type2;
            }

            if (classInfo1.getModifiers().isInterface() ||
                    classInfo2.getModifiers().isInterface()) {
                return "java/lang/Object";
            }
            // 沿父类链向上寻找双方的公共父类
            ClassStructure tempClassInfo = classInfo1;
            // Starts at type1's direct parent and climbs; the first class also among type2's
            // ancestors wins, and running off the top yields Object. Example: for B extends A and
            // C extends A, the first step reaches A, and if A is among C's ancestors A's internal
            // name is returned.
            while (true) {
                tempClassInfo = tempClassInfo.getSuperClass();
                if (null == tempClassInfo) {
                    return "java/lang/Object";
                }
                if (classInfo2.getAncestors().contains(tempClassInfo)) {
                    return toInternalName(tempClassInfo.getJavaClassName());
                }
            }
        } finally {
            // Close errors are swallowed so they never replace the result computed above.
            try {
                if (null != classType1Stream) {
                    classType1Stream.close();
                }
                classType1Stream.close();
                if (null != classType2Stream) {
                    classType2Stream.close();
                }
            } catch (Throwable t) {

            }
        }
    }
}
