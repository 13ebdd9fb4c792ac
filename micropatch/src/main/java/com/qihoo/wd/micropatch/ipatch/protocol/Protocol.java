package com.qihoo.wd.micropatch.ipatch.protocol;

/**
 * Dispatchers compare against name(), so renaming a constant changes accepted types.
 */
public enum Protocol {
    HTTP(),
    AJP(),
    T3(),
    IIOP();

    Protocol() {
    }

}
