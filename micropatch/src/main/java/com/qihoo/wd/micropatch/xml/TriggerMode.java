package com.qihoo.wd.micropatch.xml;

/**
 * Ordinal order matters, because getTriggerMode maps the configured integer through values()[n].
 */
public enum TriggerMode {
    BlockAndTrigger, // trigger and block.
    NotBlockButTrigger, // trigger but not block.
}
