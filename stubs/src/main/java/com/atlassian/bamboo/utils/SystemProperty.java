/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.utils;

/** Settings read from Java system properties. */
public enum SystemProperty {
    FS_TIMESTAMP_RESOLUTION_MS("bamboo.fs.timestamp.resolution.ms", 1000);

    private final String key;
    private final long defaultValue;

    SystemProperty(final String key, final long defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public long getTypedValue() {
        return Long.getLong(key, defaultValue);
    }
}
