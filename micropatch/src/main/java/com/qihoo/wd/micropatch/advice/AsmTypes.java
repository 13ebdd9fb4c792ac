/*
 * Holds ASM Type constants for common JDK classes and for Spy, Spy.Ret and EBlockable, so
 * bytecode-generating code can share them instead of calling Type.getType repeatedly.
 */
package com.qihoo.wd.micropatch.advice;

import com.qihoo.wd.micropatch.ipatch.EBlockable;
import com.qihoo.wd.micropatch.spy.Spy;

import org.objectweb.asm.Type;

public interface AsmTypes {

    Type objectType = Type.getType(Object.class);
    Type stringType = Type.getType(String.class);

    Type spyType = Type.getType(Spy.class);

    Type intType = Type.getType(Integer.TYPE);

    Type retType = Type.getType(Spy.Ret.class);

    Type throwableType = Type.getType(Throwable.class);

    Type threadDeathType = Type.getType(ThreadDeath.class);

    Type blockableType = Type.getType(EBlockable.class);

    Type classType = Type.getType(Class.class);

}
