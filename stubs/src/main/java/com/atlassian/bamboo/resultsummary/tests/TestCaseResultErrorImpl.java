/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.resultsummary.tests;

/** One error message of a test case. */
public class TestCaseResultErrorImpl {
    private final String content;

    public TestCaseResultErrorImpl(final String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
