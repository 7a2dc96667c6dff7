/*
 * Stand-in: no published Jackrabbit holds this class. It escapes, as '%' and two hex digits, the
 * characters that JCR forbids in a name other than '/' and ':' ('[', ']', '*', '|'), and '%'
 * itself. '/' and ':' stay, because callers encode whole paths and "prefix:" + name.
 */
package org.apache.jackrabbit.util;

public final class SpecialNameChars {
    private static final String ESCAPED = "[]*|%";

    private SpecialNameChars() {
    }

    public static String encode(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            if (ESCAPED.indexOf(c) >= 0) {
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String decode(String name) {
        return Text.unescapeIllegalJcrChars(name);
    }
}
