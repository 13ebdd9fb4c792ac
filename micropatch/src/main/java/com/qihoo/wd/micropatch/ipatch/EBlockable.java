/*
 * Produces one cached Throwable whose detail message is the fixed prefix, built without running
 * any Throwable constructor. The first successful call allocates it through Unsafe, sets its
 * trace-related fields by reflection and stores it. Every later call returns that same object.
 */
package com.qihoo.wd.micropatch.ipatch;

import com.qihoo.wd.micropatch.common.ReflectUtils;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public class EBlockable {
    private static Throwable instance = null;
    private static final String prefix = "MPENG_BLOCK";

    public static String getPrefix()
    {
        return prefix;
    }

    public static Throwable create(String detailMessage){
        try{
            Throwable throwable = null;
            // Once an instance is stored, it is returned at once and none of the reflection below
            // runs again.
            if(instance != null)
                return instance;

            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Unsafe unsafe = (Unsafe) field.get(null);
            // allocateInstance skips all constructors, so fillInStackTrace never runs and no stack
            // is captured.
            throwable = (Throwable) unsafe.allocateInstance(Throwable.class);
            field.setAccessible(false);

            ReflectUtils.setClassFieldValue(throwable.getClass(), "stackTrace", throwable, null);
            ReflectUtils.setClassFieldValue(throwable.getClass(),"detailMessage", throwable,EBlockable.getPrefix());
            ReflectUtils.setClassFieldValue(throwable.getClass(),"backtrace", throwable, null);
            ReflectUtils.setClassFieldValue(throwable.getClass(), "cause", throwable, null);
            ReflectUtils.setClassFieldValue(throwable.getClass(), "suppressedExceptions", throwable, null);

            instance = throwable;
            return  throwable;
        }catch (Throwable t){
            t.printStackTrace();
        }
        // On any failure nothing is cached and a plain Throwable is returned, so the next call
        // tries the Unsafe path again.
        return new Throwable();
    }
}
