/*
 * Builds one string from a list, with the splitter between neighbours only.
 */
package com.qihoo.wd.micropatch.common;

import java.util.List;

public class StringUtil {
    public static String join(String splitter, List<String> input) {
        // A null or empty list gives "". Otherwise join(",", [a, b]) gives "a,b".
        if (input == null || input.size() <= 0) return "";
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < input.size(); i++) {
            buf.append(input.get(i));
            if (i != input.size() - 1) buf.append(splitter);
        }
        return buf.toString();
    }
}
