/*
 * Pulls a forecast text out of the SAX events of an HTML page and builds it as HTML-like markup.
 * Collection starts at an anchor named verw; after that, a div of class hoofdkop becomes an h5
 * heading, a span of class alineakop becomes an h6 heading, and the text after that heading is
 * gathered until a span of class datumtijd ends it. A depth counter pairs each heading's start tag
 * with its own end tag, while element steps from none through the heading states to main. The
 * result is read from getForcastText after parsing and stays null if none of these elements is
 * met.
 */
package nl.jalsatia.weather;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ForcastTextHandler extends DefaultHandler {

    /**
     * Once set, stays on until a datumtijd span is met in the main state.
     */
    private boolean startForcastText = false;

    private StringBuilder builder = new StringBuilder();
    private String forcastText;
    /**
     * Raised first in startElement and lowered last in endElement, so it is the depth of the
     * element whose tag is being handled.
     */
    private int depth = 0;

    public enum ElementType {
        none, hoofdkop, alineakop, main
    };

    private ElementType element = ElementType.none;
    /**
     * Depth of the heading being read; endElement compares against it so tags nested inside the
     * heading do not end it.
     */
    private int elementDepth = 0;

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public String getForcastText() {
        return this.forcastText;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startPrefixMapping(String s, String s2) throws SAXException {

    }

    @Override
    public void endPrefixMapping(String s) throws SAXException {

    }

    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        // Incremented before any early return so that every start tag is paired with the decrement
        // in endElement.
        depth++;
        if (localName.equalsIgnoreCase("a")) {
            for (int i=0;i<attributes.getLength();i++)
                if (attributes.getLocalName(i).equals("name") &&
                        attributes.getValue(i).equals("verw")) {
                    startForcastText = true;
                    break;
                }
        }
        if (startForcastText) {
            // A break adds its marker only when text is already buffered, so leading breaks are
            // dropped.
            if(localName.equalsIgnoreCase("br"))
                if (builder.length()>0)
                    builder.append("<br>");
            if (localName.equalsIgnoreCase("div")) {
                for (int i=0;i<attributes.getLength();i++)
                    if (attributes.getLocalName(i).equals("class") &&
                            attributes.getValue(i).equals("hoofdkop")) {
                        element = ElementType.hoofdkop;
                        elementDepth = depth;
                        builder.setLength(0);
                        return;
                    }
               return;
            }
            else if (startForcastText && localName.equalsIgnoreCase("span")) {
                for (int i=0;i<attributes.getLength();i++)
                    if (attributes.getLocalName(i).equals("class") &&
                            attributes.getValue(i).equals("alineakop")) {
                        element = ElementType.alineakop;
                        elementDepth = depth;
                        builder.setLength(0);
                        return;
                    }
                    else if (attributes.getLocalName(i).equals("class") &&
                            attributes.getValue(i).equals("datumtijd") &&
                            element == ElementType.main)
                    {
                        // A datumtijd span after the body text ends collection.
                        forcastText = (forcastText == null ? "" : forcastText) + builder.toString();
                        builder.setLength(0);
                        element = ElementType.none;
                        startForcastText = false;
                        return;
                    }
                return;
            }
        }
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (element == ElementType.hoofdkop && elementDepth == depth) {
            // The main heading replaces any text collected so far instead of adding to it.
            forcastText = "<h5><b>" + builder.toString() + "</b></h5>";
            builder.setLength(0);
            element = ElementType.none;
        } else if (element == ElementType.alineakop && elementDepth == depth) {
            // After the h6 heading the state becomes main, so the characters that follow are kept
            // as body text.
            forcastText = (forcastText == null ? "" : forcastText) + "<h6>" + builder.toString() + "</h6>";
            builder.setLength(0);
            element = ElementType.main;
        }
        depth--;
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Characters are buffered even before collection starts; heading start tags clear the
        // buffer, so only text after the latest clear counts.
        builder.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {

    }

    public void processingInstruction(String target, String data)
            throws SAXException {

    }

    @Override
    public void skippedEntity(String s) throws SAXException {

    }
}
