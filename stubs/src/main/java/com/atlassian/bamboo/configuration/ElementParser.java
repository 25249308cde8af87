/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.configuration;

import org.xml.sax.Attributes;

/** Receives the start, the text and the end of the elements it is registered for. */
public interface ElementParser {
    void startElement(Attributes attributes);

    void characters(char[] chars, int offset, int length);

    void endElement();
}
