/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.build.test;

import com.atlassian.bamboo.results.tests.TestResults;

import java.util.List;

/** Passed, failed and skipped results of one report. */
public class TestCollectionResult {
    private final List<TestResults> successfulTestResults;
    private final List<TestResults> failedTestResults;
    private final List<TestResults> skippedTestResults;

    TestCollectionResult(final List<TestResults> successful, final List<TestResults> failed, final List<TestResults> skipped) {
        this.successfulTestResults = successful;
        this.failedTestResults = failed;
        this.skippedTestResults = skipped;
    }

    public List<TestResults> getSuccessfulTestResults() {
        return successfulTestResults;
    }

    public List<TestResults> getFailedTestResults() {
        return failedTestResults;
    }

    public List<TestResults> getSkippedTestResults() {
        return skippedTestResults;
    }
}
