package com.qihoo.wd.micropatch.structure;

import java.util.Set;

/**
 * A class read from its class file: name, access flags, super class and all its ancestors.
 */
public interface ClassStructure {

    String getJavaClassName();

    Access getModifiers();

    /**
     * Null for java.lang.Object, or when the super class file cannot be found.
     */
    ClassStructure getSuperClass();

    /**
     * The super classes and all interfaces, direct or inherited, that can be found.
     */
    Set<ClassStructure> getAncestors();

}
