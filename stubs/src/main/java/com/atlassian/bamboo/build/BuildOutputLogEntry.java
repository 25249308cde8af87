/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.build;

/** One line of the build log. */
public class BuildOutputLogEntry {
    private final String log;

    public BuildOutputLogEntry(final String log) {
        this.log = log;
    }

    public String getLog() {
        return log;
    }
}
