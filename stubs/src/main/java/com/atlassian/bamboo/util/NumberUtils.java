/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.util;

public final class NumberUtils {
    private NumberUtils() {
    }

    /** Null for null or for text that is not a number. */
    public static Double createDoubleQuietly(final String text) {
        try {
            return text == null ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
