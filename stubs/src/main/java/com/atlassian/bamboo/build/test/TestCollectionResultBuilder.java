/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.build.test;

import com.atlassian.bamboo.results.tests.TestResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TestCollectionResultBuilder {
    private final List<TestResults> successful = new ArrayList<>();
    private final List<TestResults> failed = new ArrayList<>();
    private final List<TestResults> skipped = new ArrayList<>();

    public TestCollectionResultBuilder addSuccessfulTestResults(final Collection<TestResults> results) {
        successful.addAll(results);
        return this;
    }

    public TestCollectionResultBuilder addFailedTestResults(final Collection<TestResults> results) {
        failed.addAll(results);
        return this;
    }

    public TestCollectionResultBuilder addSkippedTestResults(final Collection<TestResults> results) {
        skipped.addAll(results);
        return this;
    }

    public TestCollectionResult build() {
        return new TestCollectionResult(new ArrayList<>(successful), new ArrayList<>(failed), new ArrayList<>(skipped));
    }
}
