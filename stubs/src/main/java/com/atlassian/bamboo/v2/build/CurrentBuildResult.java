/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.results.tests.TestResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The result of the running job: its errors and the test results collated so far. */
public class CurrentBuildResult {
    private final Date tasksStartDate;
    private final List<String> buildErrors = new ArrayList<>();
    private final Set<TestResults> successfulTestResults = new LinkedHashSet<>();
    private final Set<TestResults> failedTestResults = new LinkedHashSet<>();
    private final Set<TestResults> skippedTestResults = new LinkedHashSet<>();

    public CurrentBuildResult(final Date tasksStartDate) {
        this.tasksStartDate = tasksStartDate;
    }

    public Date getTasksStartDate() {
        return tasksStartDate;
    }

    public void addBuildErrors(final List<String> errors) {
        buildErrors.addAll(errors);
    }

    public List<String> getBuildErrors() {
        return buildErrors;
    }

    public Set<TestResults> getSuccessfulTestResults() {
        return successfulTestResults;
    }

    public Set<TestResults> getFailedTestResults() {
        return failedTestResults;
    }

    public Set<TestResults> getSkippedTestResults() {
        return skippedTestResults;
    }
}
