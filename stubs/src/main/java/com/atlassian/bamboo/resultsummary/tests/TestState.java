/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.resultsummary.tests;

public enum TestState {
    SUCCESS, FAILED, SKIPPED
}
