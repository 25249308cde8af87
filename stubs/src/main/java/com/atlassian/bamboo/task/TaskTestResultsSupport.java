/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.task;

public interface TaskTestResultsSupport {
    boolean taskProducesTestResults(TaskDefinition taskDefinition);
}
