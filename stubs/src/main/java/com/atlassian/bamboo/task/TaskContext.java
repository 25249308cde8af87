/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.v2.build.BuildContext;

import java.io.File;
import java.util.Map;

/** What one execution of a task sees: its saved configuration, folder, log and build. */
public interface TaskContext {
    Map<String, String> getConfigurationMap();

    File getWorkingDirectory();

    BuildLogger getBuildLogger();

    BuildContext getBuildContext();

    String getUserDescription();
}
