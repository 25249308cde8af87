/*
 * Base SAX content handler for Boost.Test result logs. parse finds where the XML starts, keeps any
 * text before that point as log output, and feeds the rest to a SAX reader that calls back into
 * this object. Subclasses set startMarker and register element parsers in their constructors.
 * Those parsers fill the shared test log and the passed, failed and skipped sets, and set valid
 * once they see the structure they expect. State builds up across calls, so each parse needs a
 * fresh instance.
 */
package com.fenrador.bamboo.task;

import com.atlassian.bamboo.configuration.DefaultContentHandler;
import com.atlassian.bamboo.configuration.DefaultElementParser;
import com.atlassian.bamboo.configuration.ElementParser;
import com.atlassian.bamboo.results.tests.TestResults;
import com.atlassian.bamboo.util.NumberUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class BoostTestParser extends DefaultContentHandler {
    private static final ElementParser DO_NOTHING_PARSER = new DefaultElementParser();

    protected final StringBuilder testLog = new StringBuilder();
    /**
     * Insertion-ordered sets, so results keep the order in which their elements appear in the
     * document.
     */
    protected final Set<TestResults> failedTests = new LinkedHashSet<>();
    protected final Set<TestResults> passedTests = new LinkedHashSet<>();
    protected final Set<TestResults> skippedTests = new LinkedHashSet<>();
    protected String suffix;
    protected boolean valid = false;
    protected String startMarker;

    public void parse(final String data, final String suffix) throws IOException, SAXException, ParserConfigurationException {
        // Dots in the suffix become underscores, e.g. "unit.x" becomes "unit_x"; subclasses append
        // the suffix to class or suite names.
        this.suffix = suffix.replace('.', '_');

        // A missing marker is reported as a SAXException, which the caller treats as a format
        // mismatch rather than a hard error.
        final int idx = data.indexOf(startMarker);
        if (idx < 0) {
            throw new SAXException("XML schema mismatch");
        }
        testLog.append(data.substring(0,idx));

        final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setNamespaceAware(true);
        // do not resolve external entities or DTDs from the test output
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final XMLReader reader = saxParserFactory.newSAXParser().getXMLReader();
        reader.setContentHandler(this);
        reader.parse(new InputSource(new ByteArrayInputStream(data.substring(idx).getBytes("UTF-8"))));
        // Only a subclass element parser sets valid, so well-formed XML without the expected
        // elements still fails here.
        if (!valid) {
            throw new SAXException("XML schema mismatch");
        }
    }

    public Set<TestResults> getFailedTests() {
        return this.failedTests;
    }

    public Set<TestResults> getPassedTests() {
        return this.passedTests;
    }

    public Set<TestResults> getSkippedTests() {
        return this.skippedTests;
    }

    public StringBuilder getTestLog() {
        return this.testLog;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        // Every unknown element gets a parser that does nothing, so the base handler finds a
        // registered parser for every element name.
        if (!this.hasParserFor(localName)) {
            this.registerElementParser(localName, DO_NOTHING_PARSER);
        }

        super.startElement(uri, localName, qName, attributes);
    }

    @Nullable
    protected static Long toMilliseconds(@Nullable String durationInSeconds) {
        // Input is in seconds and the long cast truncates the fraction, e.g. "1.2345" gives 1234
        // ms; a null conversion result gives null, leaving the duration unknown.
        Double seconds = NumberUtils.createDoubleQuietly(durationInSeconds);
        return seconds == null ? null : (long) (seconds * 1000);
    }
}
