/*
 * Converts Long, Integer or numeric String values to Long and reports anything else with a checked
 * Exception.
 */
package com.qihoo.wd.micropatch.common;

public class CastUtils {

    public CastUtils(){

    }

    /**
     * Null, other types and a String that Long.valueOf rejects all end in the same "unable cast to
     * long" Exception, with no cause attached; e.g. "42" gives 42L.
     */
    public static Long toLong(Object value) throws Exception {
        try {
            if(value instanceof Long) {
                return (Long)value;
            }
            if(value instanceof Integer) {
                return ((Integer)value).longValue();
            }

            if(!(value instanceof String)) {
                throw new Exception("unable cast to long");
            }

            return Long.valueOf(value.toString());
        }catch (Throwable throwable) {
            throw new Exception("unable cast to long");
        }
    }

    /**
     * Non-static inner class, so creating one needs an enclosing CastUtils instance.
     */
    public class CastException extends Exception {
        public CastException(String message) {
            super(message);
        }
    }
}
