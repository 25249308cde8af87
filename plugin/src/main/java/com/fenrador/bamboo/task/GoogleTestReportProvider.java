/*
 * Wraps a single report file for test collation: the constructor parses the file at once and keeps
 * any failure as an exception instead of throwing it. Callers check getException before using the
 * results.
 */
package com.fenrador.bamboo.task;

import com.atlassian.bamboo.build.test.TestCollectionResult;
import com.atlassian.bamboo.build.test.TestCollectionResultBuilder;
import com.atlassian.bamboo.build.test.TestReportProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public class GoogleTestReportProvider implements TestReportProvider
{

    /**
     * Each provider has its own parser, so providers built on different threads never share parse
     * state.
     */
    private final GoogleTestParser parser = new GoogleTestParser();
    private Throwable exception;

    GoogleTestReportProvider(final File data, final String suffix)
    {
        InputStream is = null;
        try
        {
            is = new FileInputStream(data);
            parser.parse(is, suffix);
        }
        catch (IOException | SAXException | ParserConfigurationException e)
        {
            // After a failure, the parser's sets may still hold the cases read before the error.
            exception = e;
        }
        finally
        {
            // The stream is closed whether or not parsing succeeded.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    @Override
    public TestCollectionResult getTestCollectionResult()
    {
        final TestCollectionResultBuilder builder = new TestCollectionResultBuilder();
        // The three sets are passed by category, so the skipped and failed states set by the
        // parser line up with how they are added here.
        return builder.addSuccessfulTestResults(parser.getPassedTests())
                      .addFailedTestResults(parser.getFailedTests())
                      .addSkippedTestResults(parser.getSkippedTests())
                      .build();
    }

    @Nullable
    @Override
    public Throwable getException()
    {
        return exception;
    }
}
