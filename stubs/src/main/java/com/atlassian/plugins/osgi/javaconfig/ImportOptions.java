/* Stand-in for the Atlassian library that Bamboo ships: the part of it that the plugin calls. */
package com.atlassian.plugins.osgi.javaconfig;

import java.time.Duration;

public class ImportOptions {
    private boolean optional;
    private Duration timeout = Duration.ZERO;

    public static ImportOptions defaultOptions() {
        return new ImportOptions();
    }

    public ImportOptions optional() {
        optional = true;
        return this;
    }

    public ImportOptions withTimeout(final Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    public boolean isOptional() {
        return optional;
    }

    public Duration getTimeout() {
        return timeout;
    }
}
