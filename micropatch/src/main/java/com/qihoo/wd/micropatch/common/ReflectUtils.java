/*
 * Looks up declared methods and fields by name and caches them per class. It reads, writes or
 * invokes them after forcing access, then restores the earlier accessibility flag. Lookups see
 * only members declared by the exact class given, not inherited ones, so callers walk to a
 * superclass themselves. Failures are swallowed and reported as null, or as nothing for the
 * setter, so a null result cannot be told apart from a stored null value.
 */
package com.qihoo.wd.micropatch.common;

import com.qihoo.wd.micropatch.ipatch.IPatchPluginUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectUtils {
    /**
     * Both caches map a class name to an inner map from member name to the Method or Field found.
     */
    static ConcurrentHashMap cacheClassFieldsMap = new ConcurrentHashMap();
    static ConcurrentHashMap cacheClassMethodsMap = new ConcurrentHashMap();

    /**
     * The canAccess methods are looked up on first use and kept for every later call; they stay
     * null if the lookup fails.
     */
    static Method java9MethodCanAccess = null;
    static Method java9FieldCanAccess = null;

    /**
     * The returned Method already has setAccessible(true) applied. Within a class the cache key is
     * the method name alone, so paramTypes only matter on the first lookup of that name. Any
     * Throwable, including a missing method, yields null.
     */
    public static Method getClassMethod(Class clazz, String methodName, Class... paramTypes) {
        try {
            ConcurrentHashMap methodMaps = (ConcurrentHashMap) cacheClassMethodsMap.get(clazz.getName());
            if (methodMaps != null) {
                Method cacheMethod = (Method) methodMaps.get(methodName);
                if (cacheMethod != null) {
                    return cacheMethod;
                }
                Method javaMethod = clazz.getDeclaredMethod(methodName, paramTypes);
                javaMethod.setAccessible(true);
                methodMaps.put(methodName, javaMethod);
                return javaMethod;
            }
            Method javaMethod = clazz.getDeclaredMethod(methodName, paramTypes);
            javaMethod.setAccessible(true);
            methodMaps = new ConcurrentHashMap();
            methodMaps.put(methodName, javaMethod);
            cacheClassMethodsMap.put(clazz.getName(), methodMaps);
            return javaMethod;
        } catch (Throwable throwable) {
            if (!(throwable instanceof NoSuchMethodError) && throwable instanceof NoSuchMethodException) {
            }
        }
        return null;
    }

    /**
     * Records the method's accessibility, forces access, invokes, then restores the recorded flag
     * on both success and failure. Null is returned for a null method and for any Throwable,
     * including one thrown by the target, so a failure looks the same as a method that returned
     * null.
     */
    public static Object ezInvokeMethod(Method method, Object obj, Object... args) {
        if (method == null) {
            return null;
        }
        boolean accessible = getMethodAccessible(method, obj);
        try {
            method.setAccessible(true);
            Object result;
            if (args.length == 0) {
                result = method.invoke(obj);
                method.setAccessible(accessible);
                return result;
            } else {
                result = method.invoke(obj, args);
                method.setAccessible(accessible);
                return result;
            }
        } catch (Throwable throwable) {
            method.setAccessible(accessible);
            return null;
        }
    }


    /**
     * Unlike getClassMethod, the cached Field is not made accessible here; the value getter and
     * setter do that around each access. Only NoSuchFieldException becomes null; other exceptions
     * propagate to the caller.
     */
    public static Field getClassField(Class clazz, String fieldName) {
        Field cacheClassField;
        try {
            ConcurrentHashMap fieldMaps = (ConcurrentHashMap) cacheClassFieldsMap.get(clazz.getName());
            if (fieldMaps != null) {
                cacheClassField = (Field) fieldMaps.get(fieldName);
                if (cacheClassField != null) {
                    return cacheClassField;
                }
                fieldMaps.put(fieldName, clazz.getDeclaredField(fieldName));
                return clazz.getDeclaredField(fieldName);
            }
            cacheClassField = clazz.getDeclaredField(fieldName);
            fieldMaps = new ConcurrentHashMap();
            fieldMaps.put(fieldName, cacheClassField);
            cacheClassFieldsMap.put(clazz.getName(), fieldMaps);
            return cacheClassField;
        } catch (NoSuchFieldException e) {
        }
        return null;
    }

    /**
     * When isGreaterThanJava9 reports true, the isAccessible flag is used; otherwise canAccess is
     * invoked reflectively on obj. If that lookup failed, invoking the null Method throws, the
     * throw is swallowed, and the result is false.
     */
    public static boolean getFieldAccessible(Field field, Object obj){
            if (java9FieldCanAccess == null) {
                try {
                    java9FieldCanAccess = Field.class.getDeclaredMethod("canAccess", Object.class);
                } catch (Throwable e) {
                }
            }
        boolean accessible = false;
        if (IPatchPluginUtil.JavaVersionCheck.isGreaterThanJava9()) {
            accessible = field.isAccessible();
        }else{
            try {
                accessible = (boolean)java9FieldCanAccess.invoke(field, obj);
            } catch (Throwable e){
            }
        }
        return accessible;
    }

    /**
     * Makes the same choice as getFieldAccessible, applied to a Method; a null method is reported
     * as not accessible.
     */
    public static boolean getMethodAccessible(Method method, Object obj){
        if(method == null) {
            return false;
        }
        if (java9MethodCanAccess == null) {
                try {
                    java9MethodCanAccess = Method.class.getDeclaredMethod("canAccess", Object.class);
                } catch (Throwable e) {
                }
        }
        boolean accessible = false;
         if (IPatchPluginUtil.JavaVersionCheck.isGreaterThanJava9()) {
            accessible = method.isAccessible();
        }else{
             try {
                 accessible = (boolean)java9MethodCanAccess.invoke(method, obj);
             } catch (Throwable e){
             }
        }
        return accessible;
    }

    /**
     * Example: getClassFieldValue(X.class, "state", x) returns the boxed value of the field state
     * declared by X itself, and null if X declares no such field or the read fails. The finally
     * block restores the accessibility flag even when get throws.
     */
    public static Object getClassFieldValue(Class clazz, String fieldName, Object obj) {
        Field classField = getClassField(clazz, fieldName);
        if(classField == null) {
            return null;
        }
        boolean accessible = getFieldAccessible(classField, obj);
        try {
            classField.setAccessible(true);
            return classField.get(obj);
        } catch (Throwable th) {
        } finally {
            classField.setAccessible(accessible);
        }
        return null;
    }

    /**
     * Does nothing when the field is missing or the write throws, for example on a value of the
     * wrong type, and callers get no sign that the write did not happen.
     */
    public static void setClassFieldValue(Class clazz, String fieldName, Object obj, Object value) {
        Field classField = getClassField(clazz, fieldName);
        if(classField == null) {
            return;
        }
        boolean accessible = getFieldAccessible(classField, obj);
        try {
            classField.setAccessible(true);
            classField.set(obj, value);
        } catch (Throwable th) {
        } finally{
            classField.setAccessible(accessible);
        }
    }


}
