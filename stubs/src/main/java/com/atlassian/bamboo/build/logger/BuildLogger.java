/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.build.logger;

import com.atlassian.bamboo.build.BuildOutputLogEntry;

import java.util.List;

/** The build log of one job; every entry passes through the interceptors on its stack. */
public interface BuildLogger {
    String addBuildLogEntry(BuildOutputLogEntry entry);

    String addBuildLogEntry(String text);

    String addErrorLogEntry(String text);

    String addErrorLogEntry(String text, Throwable throwable);

    List<LogInterceptor> getInterceptorStack();
}
