/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.results.tests;

import com.atlassian.bamboo.resultsummary.tests.TestCaseResultErrorImpl;
import com.atlassian.bamboo.resultsummary.tests.TestState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The result of one test case; two are equal when their class and method names are. */
public class TestResults {
    private final String className;
    private final String methodName;
    private final Long durationMs;
    private final List<TestCaseResultErrorImpl> errors = new ArrayList<>();
    private TestState state;

    public TestResults(final String className, final String methodName, final Long durationMs) {
        this.className = className;
        this.methodName = methodName;
        this.durationMs = durationMs;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public TestState getState() {
        return state;
    }

    public void setState(final TestState state) {
        this.state = state;
    }

    public List<TestCaseResultErrorImpl> getErrors() {
        return errors;
    }

    public void addError(final TestCaseResultErrorImpl error) {
        errors.add(error);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof TestResults && Objects.equals(className, ((TestResults) o).className)
                && Objects.equals(methodName, ((TestResults) o).methodName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, methodName);
    }
}
