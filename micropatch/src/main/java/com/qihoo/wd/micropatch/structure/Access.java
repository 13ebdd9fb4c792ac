/*
 * Declares boolean queries over a class's access flags; ClassStructureImplByAsm builds one from
 * ClassReader.getAccess().
 */
package com.qihoo.wd.micropatch.structure;

/**
 * The access flags of a class.
 */
public interface Access {

    boolean isPublic();

    boolean isPrivate();

    boolean isProtected();

    boolean isStatic();

    boolean isFinal();

    boolean isInterface();

    boolean isNative();

    boolean isAbstract();

    boolean isEnum();

    boolean isAnnotation();

}
