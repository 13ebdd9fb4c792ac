package example;

import java.lang.instrument.Instrumentation;

/**
 * A second, tiny agent in the example's JVM (example.jar is its agent jar): it keeps its
 * Instrumentation so that the /retransform servlet can retransform a class through it.
 */
public class RetransformAgent {
    static volatile Instrumentation instrumentation;

    public static void premain(String args, Instrumentation inst) {
        instrumentation = inst;
    }
}
