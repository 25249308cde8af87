/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.build.test;

/** Hands the results of one report to the TestCollationService. */
public interface TestReportProvider {
    TestCollectionResult getTestCollectionResult();

    Throwable getException();
}
