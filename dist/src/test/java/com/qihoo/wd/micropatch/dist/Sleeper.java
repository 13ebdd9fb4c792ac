package com.qihoo.wd.micropatch.dist;

/**
 * A target JVM that only waits, to be started or attached to by the tests.
 */
public class Sleeper {
    public static void main(String[] args) throws Exception {
        System.out.println("sleeper up");
        Thread.sleep(120000);
    }
}
