/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.task;

import java.util.Map;

/** A saved task. */
public interface TaskDefinition {
    Map<String, String> getConfiguration();
}
