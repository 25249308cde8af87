/*
 * Parses Boost.Test XML-format output, starting at the TestLog element. Nested TestSuite names are
 * kept on a stack, so each test case is named by its full suite path. The nested message parsers
 * write lines of the form file(line): text to the shared log, each ended by a carriage return.
 * Error, FatalError and Exception entries also go to the current case's error text, which makes
 * the case fail when its TestCase element ends; Warning and Message only reach the log. The
 * duration comes from a TestingTime element inside the case (unknown for a case without one, such
 * as a skipped case), and no case is ever marked skipped.
 */
package com.fenrador.bamboo.task;

import com.atlassian.bamboo.configuration.DefaultElementParser;
import com.atlassian.bamboo.configuration.ElementContentElementParser;
import com.atlassian.bamboo.results.tests.TestResults;
import com.atlassian.bamboo.resultsummary.tests.TestCaseResultErrorImpl;
import com.atlassian.bamboo.resultsummary.tests.TestState;

import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;

public class BoostTestParserXml extends BoostTestParser {
    private final StringBuilder testCaseErrors = new StringBuilder();
    /**
     * Holds the names of the currently open TestSuite elements, with the outermost at the bottom.
     */
    private final Stack<String> testSuiteStack = new Stack<>();
    private String testCaseTime;
    private String testCaseName;

    public BoostTestParserXml() {
        this.startMarker = "<TestLog>";
        this.registerElementParser("TestSuite", new TestSuiteParser());
        this.registerElementParser("TestCase", new TestCaseParser());
        this.registerElementParser("Error", new ErrorParser());
        this.registerElementParser("FatalError", new FatalErrorParser());
        this.registerElementParser("Exception", new FatalErrorParser());
        this.registerElementParser("Warning", new WarningParser());
        this.registerElementParser("Message", new MessageParser());
        this.registerElementParser("TestingTime", new TestingTimeParser());
    }

    private String getTestSuiteName() {
        StringBuilder testSuiteName = new StringBuilder();
        // Stack iterates from bottom to top, so names join outermost first, e.g. ["Master",
        // "Inner"] with suffix "run_1" gives "Master.Inner {run_1}".
        for (Iterator<String> i = testSuiteStack.iterator(); i.hasNext();) {
            testSuiteName.append(i.next());
            if (i.hasNext()) {
                testSuiteName.append(".");
            }
        }
        if (!suffix.isEmpty()) {
            testSuiteName.append(" {");
            testSuiteName.append(suffix);
            testSuiteName.append("}");
        }
        return testSuiteName.toString();
    }

    class TestSuiteParser extends DefaultElementParser {
        @Override
        public void startElement(final Attributes attributes) {
            testSuiteStack.push(attributes.getValue("name"));
            valid = true;
        }

        @Override
        public void endElement() {
            // Popping on close keeps the stack matched to the suite nesting, so later cases do not
            // inherit a closed suite's name.
            testSuiteStack.pop();
        }
    }

    class TestCaseParser extends DefaultElementParser {
        @Override
        public void startElement(final Attributes attributes) {
            testCaseName = attributes.getValue("name");
        }

        @Override
        public void endElement() {
            // TestingTime is treated as microseconds: dividing by a million gives the seconds
            // toMilliseconds expects, e.g. 2500000 becomes 2.5 and then 2500 ms; no TestingTime
            // leaves the duration unknown.
            final String duration = testCaseTime == null ? null : Double.toString(Double.parseDouble(testCaseTime) / 1000000);
            final TestResults results = new TestResults(
                    getTestSuiteName(),
                    testCaseName,
                    toMilliseconds(duration));
            final String errors = testCaseErrors.toString();
            if (!errors.isEmpty()) {
                results.addError(new TestCaseResultErrorImpl(errors));
                results.setState(TestState.FAILED);
                failedTests.add(results);
            } else {
                results.setState(TestState.SUCCESS);
                passedTests.add(results);
            }

            // Reset so case name, timing and errors do not carry over to the next TestCase.
            testCaseName = null;
            testCaseTime = null;
            testCaseErrors.setLength(0);
        }
    }

    class MessageParser extends DefaultElementParser {
        protected String file;
        protected String line;
        protected StringBuilder message;

        @Override
        public void startElement(final Attributes attributes) {
            file = attributes.getValue("file");
            line = attributes.getValue("line");
            message = new StringBuilder();
        }

        @Override
        public void characters(final char[] chars, final int offset, final int length) {
            message.append(chars, offset, length);
        }

        @Override
        public void endElement() {
            // Lines end with a carriage return, the same line end the task uses when it prints the
            // whole log.
            final String logLine = file + "(" + line + "): " + message + "\r";
            testLog.append(logLine);
        }
    }

    class WarningParser extends MessageParser {
        @Override
        public void endElement() {
            // testCaseName is the currently open case, or null for a warning logged outside any
            // case.
            final String logLine = file + "(" + line + "): warning in \"" + testCaseName + "\": " + message + "\r";
            testLog.append(logLine);
        }
    }

    class ErrorParser extends MessageParser {
        @Override
        public void endElement() {
            final String logLine = file + "(" + line + "): error in \"" + testCaseName + "\": " + message + "\r";
            testLog.append(logLine);
            // Adding the line to the case errors is what fails the enclosing case.
            testCaseErrors.append(logLine);
        }
    }

    class FatalErrorParser extends MessageParser {
        @Override
        public void endElement() {
            final String logLine = file + "(" + line + "): fatal error in \"" + testCaseName + "\": " + message + "\r";
            testLog.append(logLine);
            testCaseErrors.append(logLine);
        }
    }

    /**
     * Takes the element's text once it ends, which happens before the enclosing TestCase ends and
     * reads it.
     */
    class TestingTimeParser extends ElementContentElementParser {
        @Override
        public void endElement() {
            testCaseTime = getElementContent();
        }
    }
}
