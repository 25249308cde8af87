/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.configuration;

import org.xml.sax.Attributes;

/** Does nothing; subclasses override what they need. */
public class DefaultElementParser implements ElementParser {
    @Override
    public void startElement(final Attributes attributes) {
    }

    @Override
    public void characters(final char[] chars, final int offset, final int length) {
    }

    @Override
    public void endElement() {
    }
}
