/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.configuration;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that keeps one parser per local name and hands each element's start, text and end
 * to it; text goes to the innermost open element.
 */
public class DefaultContentHandler extends DefaultHandler {
    private static final ElementParser NO_PARSER = new DefaultElementParser();
    private final Map<String, ElementParser> parsers = new HashMap<>();
    private final Deque<ElementParser> openElements = new ArrayDeque<>();

    public void registerElementParser(final String localName, final ElementParser parser) {
        parsers.put(localName, parser);
    }

    public boolean hasParserFor(final String localName) {
        return parsers.containsKey(localName);
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        final ElementParser parser = parsers.getOrDefault(localName, NO_PARSER);
        openElements.push(parser);
        parser.startElement(attributes);
    }

    @Override
    public void characters(final char[] chars, final int offset, final int length) throws SAXException {
        if (!openElements.isEmpty()) {
            openElements.peek().characters(chars, offset, length);
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        openElements.pop().endElement();
    }
}
