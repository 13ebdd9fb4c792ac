/*
 * Common contract: does a trace string match any given block?
 */
package com.qihoo.wd.micropatch.xml.matcher;

import java.util.ArrayList;

public interface Matcher {

    boolean doMatch(String trace, ArrayList blocks);

}
