/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.build.test;

import com.atlassian.bamboo.task.TaskContext;

/** Adds a provider's results to the task's build result. */
public interface TestCollationService {
    void collateTestResults(TaskContext taskContext, TestReportProvider provider);
}
