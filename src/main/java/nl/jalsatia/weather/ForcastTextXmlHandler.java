/*
 * Reads the SAX events of an XML forecast built from field_id and field_content pairs, and
 * collects an HTML-like forecast text and six weather values. startElement raises one of three
 * flags (field id, field content or report date) and clears the shared buffer, and endElement uses
 * the buffer according to whichever flag is up, checked in that order. A field_id label picks the
 * element type, and the field_content that follows is stored or appended according to it, so each
 * content depends on the id just before it. The report start time becomes the bold first line of
 * the text, and the getters are read after parsing.
 */
package nl.jalsatia.weather;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ForcastTextXmlHandler extends DefaultHandler {

    /**
     * Set by the first data element and never cleared; field tags only count after it.
     */
    private boolean startForcastText = false;

    private StringBuilder builder = new StringBuilder();
    private String forcastText;
    private String sunPercentage;
    private String rainPercentage;
    private String rain;
    private String minTemperature;
    private String maxTemperature;
    private String wind;

    public enum ElementType {
        none, hoofdkop, alineakop, main, reportdate, sunpercentage, rainpercentage, rain, mintemperature, maxtemperature, winddirection, windspeed
    };

    private ElementType element = ElementType.none;
    private boolean fieldId;
    private boolean fieldContent;
    private boolean reportDateField;

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public String getForcastText() {
        // Each literal occurrence of the character reference text is turned into a line break.
        return this.forcastText.replace("&#13;", "<br/>");
    }
    public String getSunPercentage() {return this.sunPercentage;}
    public String getRainPercentage() {return this.rainPercentage;}
    public String getRain() {return this.rain;}
    public String getMinTemperature() {return this.minTemperature;}
    public String getMaxTemperature() {return this.maxTemperature;}
    public String getWind() {return this.wind;}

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
        // No return here, so the data element itself also goes on to clear the buffer below.
        if (localName.equalsIgnoreCase("data"))
            startForcastText = true;
        if (localName.equalsIgnoreCase("report_start_valid_time"))
        {
            reportDateField = true;
            // Returns before the field checks so the date tag never raises a field flag.
            builder.setLength(0);
            return;
        }
        if (startForcastText) {
            if(localName.equalsIgnoreCase("field_id")) {
                fieldId = true;
                // The element is reset at each id, so an unknown label leaves none and its content
                // is ignored.
                element = ElementType.none;
            }
            else if(localName.equalsIgnoreCase("field_content"))
                fieldContent = true;
            // Every start tag inside data clears the buffer, so it holds only the text of the last
            // opened element.
            builder.setLength(0);
        }
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (this.fieldId) {
            // Matching is exact and case-sensitive; a label that matches none of these leaves the
            // element at none.
            if (builder.toString().equals("Kop"))
                element = ElementType.hoofdkop;
            else if (builder.toString().equals("Kort"))
                element = ElementType.alineakop;
            else if (builder.toString().equals("Verwachting"))
                element = ElementType.main;
            else if (builder.toString().equals("Zonneschijn"))
                element = ElementType.sunpercentage;
            else if (builder.toString().equals("Neerslagkans"))
                element = ElementType.rainpercentage;
            else if (builder.toString().equals("Neerslaghoeveelheid"))
                element = ElementType.rain;
            else if (builder.toString().equals("Minimumtemperatuur"))
                element = ElementType.mintemperature;
            else if (builder.toString().equals("Middagtemperatuur"))
                element = ElementType.maxtemperature;
            else if (builder.toString().equals("Windrichting"))
                element = ElementType.winddirection;
            else if (builder.toString().equals("Windkracht"))
                element = ElementType.windspeed;
            builder.setLength(0);
            this.fieldId = false;
        }
        else if (this.fieldContent)
        {
            // Heading and body fields are appended to the text in the order they arrive, and body
            // newlines become line breaks.
            if (element == ElementType.hoofdkop)
                forcastText = forcastText + "<h5><b>" + builder.toString() + "</b></h5>";
            else if (element == ElementType.alineakop)
                forcastText = forcastText + "<h6>" + builder.toString() + "</h6>";
            else if (element == ElementType.main) {
                forcastText = forcastText + builder.toString().replace("\n","<br/>");
            }
            else if (element == ElementType.sunpercentage)
                sunPercentage = builder.toString();
            else if (element == ElementType.rainpercentage)
                rainPercentage = builder.toString();
            else if (element == ElementType.rain)
                rain = builder.toString();
            else if (element == ElementType.mintemperature)
                minTemperature = builder.toString();
            else if (element == ElementType.maxtemperature)
                maxTemperature = builder.toString();
            else if (element == ElementType.winddirection)
                wind = builder.toString();
            else if (element == ElementType.windspeed)
                wind = (wind == null ? "" : wind + " ") + builder.toString();
            // Resetting means a second content without a new id is ignored.
            element = ElementType.none;
            builder.setLength(0);
            this.fieldContent = false;
        }
        else if (reportDateField)
        {
            // The text restarts here, so the report date must come before the text fields; if
            // parsing fails the text stays empty.
            forcastText = "";
            Log.i("Het Weer Pro", "ReportDate: " + builder.toString());
            try {
                // Input must be year-month-day, a literal T, then hours:minutes:seconds; it is
                // shown as day, full month name, year and hours:minutes in the default locale.
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(builder.toString());
                SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy HH:mm");
                forcastText += "<b>" + sdf.format(date) + "</b>";
            } catch (ParseException e) {
                e.printStackTrace();
            }
            builder.setLength(0);
            this.reportDateField = false;
        }
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Characters are always buffered; start tags decide when the buffer is cleared.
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
