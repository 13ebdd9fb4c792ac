/*
 * Checks ReflectUtils field access by class and name. A lookup sees only the fields declared on
 * the class it is given, reaches private fields, and gives null for a name it cannot find.
 */
package com.qihoo.wd.micropatch.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ReflectUtilsTest {

    static class Base {
        private String name = "base";
    }

    static class Child extends Base {
        private int count = 7;
    }

    @Test
    public void fieldsAreFoundOnlyOnTheClassGivenAndPrivateOnesAreReadAndWritten() {
        Child child = new Child();
        assertEquals(7, ReflectUtils.getClassFieldValue(Child.class, "count", child));
        // name is declared on Base, so a lookup through Child gives null even though the object
        // holds the field.
        assertNull("declared on the superclass", ReflectUtils.getClassFieldValue(Child.class, "name", child));
        assertEquals("base", ReflectUtils.getClassFieldValue(Base.class, "name", child));
        assertNull(ReflectUtils.getClassFieldValue(Child.class, "missing", child));

        ReflectUtils.setClassFieldValue(Base.class, "name", child, "set");
        assertEquals("set", ReflectUtils.getClassFieldValue(Base.class, "name", child));
        // Setting an unknown field throws nothing and leaves later lookups of other fields
        // working.
        ReflectUtils.setClassFieldValue(Child.class, "missing", child, "ignored");
        assertEquals("the cached field reads again", "set", ReflectUtils.getClassFieldValue(Base.class, "name", child));
    }
}
