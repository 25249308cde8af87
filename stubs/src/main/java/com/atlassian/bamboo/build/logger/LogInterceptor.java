/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.build.logger;

import com.atlassian.bamboo.build.BuildOutputLogEntry;

/** Sees every entry written to a BuildLogger whose interceptor stack it joined. */
public interface LogInterceptor {
    void intercept(BuildOutputLogEntry entry);

    void interceptError(BuildOutputLogEntry entry);
}
