/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.configuration;

import org.xml.sax.Attributes;

/** Keeps the text of the element it parses. */
public class ElementContentElementParser extends DefaultElementParser {
    private final StringBuilder content = new StringBuilder();

    @Override
    public void startElement(final Attributes attributes) {
        content.setLength(0);
    }

    @Override
    public void characters(final char[] chars, final int offset, final int length) {
        content.append(chars, offset, length);
    }

    public String getElementContent() {
        return content.toString();
    }
}
