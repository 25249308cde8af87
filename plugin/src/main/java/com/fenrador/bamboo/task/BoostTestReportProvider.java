/*
 * Turns Boost.Test output into a Bamboo test report by trying the JUNIT parser first and, on a
 * format mismatch, the XML parser. The getters read from whichever parser was used last.
 */
package com.fenrador.bamboo.task;

import com.atlassian.bamboo.build.test.TestCollectionResult;
import com.atlassian.bamboo.build.test.TestCollectionResultBuilder;
import com.atlassian.bamboo.build.test.TestReportProvider;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public class BoostTestReportProvider implements TestReportProvider {
    private BoostTestParser parser;
    /**
     * Null after a successful attempt; otherwise the last failure, which after two mismatches is
     * the XML parser's.
     */
    private Throwable exception;

    BoostTestReportProvider(final String data, final String suffix) {
        // try the JUnit format first, then the XML format
        for (int attempt = 0; attempt < 2; attempt++) {
            exception = null;
            parser = (attempt == 0) ? new BoostTestParserJunit() : new BoostTestParserXml();
            try {
                parser.parse(data, suffix);
                // exit the loop on success
                break;
            } catch (IOException | ParserConfigurationException e) {
                // hard failure
                exception = e;
                // An I/O or parser setup error ends the attempts, so the XML format is not tried
                // after the JUNIT attempt fails this way.
                break;
            } catch (SAXException e) {
                // soft failure
                exception = e;
            }
        }
    }

    public TestCollectionResult getTestCollectionResult() {
        return new TestCollectionResultBuilder()
                .addSuccessfulTestResults(parser.getPassedTests())
                .addFailedTestResults(parser.getFailedTests())
                .addSkippedTestResults(parser.getSkippedTests())
                .build();
    }

    public StringBuilder getTestLog() {
        return parser.getTestLog();
    }

    @Nullable
    public Throwable getException() {
        return exception;
    }
}
