/*
 * Emits marker opcodes around an action and tracks them to toggle state.
 */
package com.qihoo.wd.micropatch.advice;

public interface Guard {
    void feed(int opcode);
    boolean isInverted();
    void runGuarded(Action action);
    interface Action {
        void run();
    }
}
