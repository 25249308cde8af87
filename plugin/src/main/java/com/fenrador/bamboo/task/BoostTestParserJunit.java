/*
 * Parses Boost.Test JUNIT-format output, whose XML starts at the XML declaration. Each testcase
 * element becomes one TestResults, placed in the skipped, failed or passed set. The nested element
 * parsers fill per-case state (class name, case name, time, skipped flag, collected error text)
 * while the case is open. That state is consumed and cleared when the case closes. Error and
 * failure text and system-out content are also appended to the shared test log.
 */
package com.fenrador.bamboo.task;

import com.atlassian.bamboo.configuration.DefaultElementParser;
import com.atlassian.bamboo.results.tests.TestResults;
import com.atlassian.bamboo.resultsummary.tests.TestCaseResultErrorImpl;
import com.atlassian.bamboo.resultsummary.tests.TestState;

import org.xml.sax.Attributes;

public class BoostTestParserJunit extends BoostTestParser {
    private String testSuiteName;
    private final StringBuilder testCaseErrors = new StringBuilder();
    private String testClassName;
    private String testCaseName;
    private String testCaseTime;
    private boolean testSkipped = false;

    public BoostTestParserJunit() {
        this.startMarker = "<?xml";
        this.registerElementParser("testsuite", new TestSuiteParser());
        this.registerElementParser("testcase", new TestCaseParser());
        this.registerElementParser("error", new ErrorFailureParser());
        this.registerElementParser("failure", new ErrorFailureParser());
        this.registerElementParser("system-out", new SystemOutParser());
        this.registerElementParser("skipped", new SkippedParser());
    }

    /**
     * Builds the class name from the current suite and class, e.g. suite "Master", class "Math"
     * and suffix "run_1" give "Master.Math {run_1}"; an empty suffix adds nothing. A case at the
     * top level of the suite has no class, and gets the suite's name alone, as in the XML format.
     */
    private String getTestClassFullName() {
        StringBuilder testClassFullName = new StringBuilder();
        testClassFullName.append(this.testSuiteName);
        if (this.testClassName != null) {
            testClassFullName.append(".");
            testClassFullName.append(this.testClassName);
        }
        if (!suffix.isEmpty()) {
            testClassFullName.append(" {");
            testClassFullName.append(suffix);
            testClassFullName.append("}");
        }
        return testClassFullName.toString();
    }

    class TestSuiteParser extends DefaultElementParser {
        @Override
        public void startElement(final Attributes attributes) {
            testSuiteName = attributes.getValue("name");
            // A testsuite element is what marks the input as this format for the check at the end
            // of parse.
            valid = true;
        }
    }

    class TestCaseParser extends DefaultElementParser {
        @Override
        public void startElement(final Attributes attributes) {
            testClassName = attributes.getValue("classname");
            testCaseName = attributes.getValue("name");
            // time is in seconds, the unit toMilliseconds expects.
            testCaseTime = attributes.getValue("time");
        }

        @Override
        public void endElement() {
            final TestResults results = new TestResults(
                    getTestClassFullName(),
                    testCaseName,
                    toMilliseconds(testCaseTime));
            final String errors = testCaseErrors.toString();
            // A skipped element takes precedence over any error text, so a case with both is
            // reported as skipped.
            if (testSkipped) {
                results.setState(TestState.SKIPPED);
                skippedTests.add(results);
            } else if (!errors.isEmpty()) {
                results.addError(new TestCaseResultErrorImpl(errors));
                results.setState(TestState.FAILED);
                failedTests.add(results);
            } else {
                results.setState(TestState.SUCCESS);
                passedTests.add(results);
            }

            // Cleared so the next testcase does not inherit this case's values, skipped flag or
            // errors.
            testClassName = null;
            testCaseName = null;
            testCaseTime = null;
            testSkipped = false;
            testCaseErrors.setLength(0);
        }
    }

    /**
     * Used for both error and failure elements. The text is collected per element and added both
     * to the log and to the current case's errors, which makes the case a failure when it closes.
     */
    class ErrorFailureParser extends DefaultElementParser {
        protected StringBuilder message;

        @Override
        public void startElement(final Attributes attributes) {
            message = new StringBuilder();
        }

        @Override
        public void characters(final char[] chars, final int offset, final int length) {
            message.append(chars, offset, length);
        }

        @Override
        public void endElement() {
            testLog.append(message);
            testCaseErrors.append(message);
        }
    }

    /**
     * system-out text goes only to the log and never changes a case's state.
     */
    class SystemOutParser extends DefaultElementParser {
        protected StringBuilder message;

        @Override
        public void startElement(final Attributes attributes) {
            message = new StringBuilder();
        }

        @Override
        public void characters(final char[] chars, final int offset, final int length) {
            message.append(chars, offset, length);
        }

        @Override
        public void endElement() {
            testLog.append(message);
        }
    }

    /**
     * Only sets the flag; the case is classified when its testcase element ends.
     */
    class SkippedParser extends DefaultElementParser {
        @Override
        public void startElement(final Attributes attributes) {
            testSkipped = true;
        }
    }
}
