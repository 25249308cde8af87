/*
 * Turns a gtest-style XML test report into three ordered sets of TestResults: passed, failed and
 * skipped. parse resets the sets, normalises the suffix and drives a namespace-aware SAX reader
 * with this object as its content handler, and the base class hands each element to the parser
 * registered for its local name. The inner parsers talk only through the outer fields: testsuite
 * sets the current suite name, testcase fills the per-case fields and builds the decorated suite
 * name, each failure adds one message, and the end of testcase classifies the case and resets
 * those fields. One instance therefore parses one stream at a time, and its results are read
 * through the getters after parse returns.
 */
package com.fenrador.bamboo.task;

import com.atlassian.bamboo.configuration.DefaultContentHandler;
import com.atlassian.bamboo.configuration.DefaultElementParser;
import com.atlassian.bamboo.configuration.ElementParser;
import com.atlassian.bamboo.results.tests.TestResults;
import com.atlassian.bamboo.resultsummary.tests.TestCaseResultErrorImpl;
import com.atlassian.bamboo.resultsummary.tests.TestState;
import com.atlassian.bamboo.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.Strings;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GoogleTestParser extends DefaultContentHandler
{
    /**
     * One shared no-op parser serves every element name that has no handler of its own, such as
     * the root or property elements.
     */
    private static final ElementParser DO_NOTHING_PARSER = new DefaultElementParser();

    /**
     * Insertion order follows document order, and a result equal to one already present is not
     * added again.
     */
    private final Set<TestResults> failedTests = new LinkedHashSet<>();
    private final Set<TestResults> passedTests = new LinkedHashSet<>();
    private final Set<TestResults> skippedTests = new LinkedHashSet<>();
    /**
     * Rebuilt at the start of each testcase and cleared at its end, so it only ever describes the
     * current case.
     */
    private final StringBuilder modifiedTestSuiteName = new StringBuilder();

    private String testSuiteName;
    private String testCaseName;
    private String testCaseTime;
    private String testCaseStatus;
    private final List<String> testCaseMessages = new ArrayList<>();
    /**
     * Holds the suffix passed to parse with dots turned into underscores, and an empty suffix adds
     * nothing to suite names.
     */
    private String suffix;

    public GoogleTestParser()
    {
        registerElementParser("testsuite", new TestSuiteParser());
        registerElementParser("testcase", new TestCaseParser());
        registerElementParser("failure", new FailureParser());

    }

    /**
     * Results from a previous call are cleared first, so reusing an instance replaces them rather
     * than adding to them. The suffix must not be null, because it is dereferenced before parsing
     * starts.
     */
    public void parse(final InputStream in, final String suffix) throws IOException, SAXException, ParserConfigurationException
    {
        failedTests.clear();
        passedTests.clear();
        skippedTests.clear();

        // For example, the suffix "unit.tests" becomes "unit_tests".
        this.suffix = suffix.replace('.', '_');

        final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setNamespaceAware(true);
        // Do not resolve external entities or DTDs from the report files
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final XMLReader reader = saxParserFactory.newSAXParser().getXMLReader();
        // Events arrive in startElement below, and through the base class they reach the
        // registered element parsers.
        reader.setContentHandler(this);
        reader.parse(new InputSource(in));
    }

    /**
     * These getters hand out the live sets, so the next call to parse empties what a caller is
     * holding.
     */
    public Set<TestResults> getFailedTests()
    {
        return failedTests;
    }

    public Set<TestResults> getPassedTests()
    {
        return passedTests;
    }

    public Set<TestResults> getSkippedTests()
    {
        return skippedTests;
    }

    /**
     * The first time an unregistered name is seen, it gets the no-op parser, so the base class has
     * a parser for every element name it meets.
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException
    {
        if (!hasParserFor(localName))
        {
            registerElementParser(localName, DO_NOTHING_PARSER);
        }
        super.startElement(uri, localName, qName, attributes);
    }

    // <testsuite name="BambooDB5_2" errors="0" tests="2" failures="1" time="11.537">
    class TestSuiteParser extends DefaultElementParser
    {
        @Override
        public void startElement(final Attributes attributes)
        {
            // Every testcase that follows uses this name until the next testsuite element replaces
            // it.
            testSuiteName = attributes.getValue("name");
        }
    }

    class TestCaseParser extends DefaultElementParser
    {
        @Override
        public void startElement(final Attributes attributes)
        {
            // "DISABLED_Foo" is reported as "Foo", and only a prefix at the very start is removed.
            testCaseName = attributes.getValue("name").replaceFirst("^DISABLED_", "");
            testCaseTime = attributes.getValue("time");
            testCaseStatus = attributes.getValue("status");

            String testCaseValueParam = attributes.getValue("value_param");
            String testCaseTypeParam = attributes.getValue("type_param");

            // A value-parameterised case such as "Foo/0" with value_param "4" becomes "Foo/0 [4]".
            if (null != testCaseValueParam)
            {
                testCaseName += " [" + testCaseValueParam + "]";
            }

            // Example: suite "S", type_param "int" and suffix "x" build "S [int] {x}"; with
            // neither of them set, the name is just "S".
            modifiedTestSuiteName.setLength(0);
            modifiedTestSuiteName.append(testSuiteName);

            if (null != testCaseTypeParam)
            {
                modifiedTestSuiteName.append(" [");
                modifiedTestSuiteName.append(testCaseTypeParam);
                modifiedTestSuiteName.append("]");
            }

            if (!suffix.isEmpty())
            {
                modifiedTestSuiteName.append(" {");
                modifiedTestSuiteName.append(suffix);
                modifiedTestSuiteName.append("}");
            }
        }

        @Override
        public void endElement()
        {
            // The result is built at the end of the element, so every failure child has already
            // added its message.
            TestResults testCaseResults = new TestResults(modifiedTestSuiteName.toString(), testCaseName, toMilliseconds(testCaseTime));

            // A "notrun" status outranks failure messages, so such a case is skipped even if
            // failures were recorded. The comparison is case-sensitive, and a null status never
            // matches.
            if (Strings.CS.equals(testCaseStatus, "notrun"))
            {
                testCaseResults.setState(TestState.SKIPPED);
                skippedTests.add(testCaseResults);
            }
            else if (!testCaseMessages.isEmpty())
            {
                // For multiple failures we add multiple errors to the test result
                for (String message : testCaseMessages)
                {
                    // Each failure element becomes its own error, so two failures give two errors,
                    // each ending in "\r".
                    testCaseResults.addError(new TestCaseResultErrorImpl(message + "\r"));
                }
                testCaseResults.setState(TestState.FAILED);
                failedTests.add(testCaseResults);
            }
            else
            {
                testCaseResults.setState(TestState.SUCCESS);
                passedTests.add(testCaseResults);
            }

            // Reset teststate.
            testCaseName = null;
            testCaseTime = null;
            testCaseStatus = null;
            testCaseMessages.clear();
            modifiedTestSuiteName.setLength(0);
        }
    }

    // <failure message="4 rounding cases failed.

    //    TID:= 4
    // Case:= 2
    //    +-----------------------------+----------------+----------------+------------------+
    //    |                             |   Rec_C_Sender |     Rec_Rounded|                Ok|
    //    |                         1000|             199|             200|             False|
    //    |                          999|             199|             200|             False|
    //    |                           20|               3|               4|             False|
    //    |                            2|               1|               1|              True|
    //
    // >225</failure>

    class FailureParser extends DefaultElementParser
    {
        @Override
        public void startElement(final Attributes attributes)
        {
            // Only the message attribute is kept; the element's text content is not read, because
            // this parser handles only the start of the element.
            testCaseMessages.add(attributes.getValue("message"));
        }
    }

    /**
     * When createDoubleQuietly gives null the duration stays null; otherwise the cast truncates,
     * so "2.5" gives 2500 and "0.0015" gives 1.
     */
    @Nullable
    private static Long toMilliseconds(@Nullable final String durationInSeconds)
    {
        Double seconds = NumberUtils.createDoubleQuietly(durationInSeconds);
        return seconds == null ? null : (long) (seconds * 1000);
    }

}
