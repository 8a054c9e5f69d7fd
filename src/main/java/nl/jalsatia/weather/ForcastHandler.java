/*
 * Walks the SAX events of an HTML forecast page and fills an 8-by-7 string grid plus a free-text
 * forecast. startElement recognises elements by their class attribute and sets the shared state:
 * which capture is on, the current column and row, and activeDataElement, the kind of value
 * expected next. characters buffers text into one shared builder only while a capture is on, and
 * endElement turns that buffer into a grid cell or into the forecast text depending on the state.
 * Labels met before a value decide what the value becomes, so the page's element order drives the
 * whole parse, and the results are read through the two getters once parsing is done.
 */
package nl.jalsatia.weather;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ForcastHandler extends DefaultHandler {

    private enum DataElement {NONE, DAY, DATE, TEMPERATURE_LABEL, MAX, MIN, STATS_NAME, RAIN, PERCENTAGE_RAIN, PERCENTAGE_SUN, WIND}

    /**
     * True while a day column is being collected; false before the first counted column and from
     * the seventh counted day div on.
     */
    private boolean colStarted = false;
    /**
     * The first div whose class contains the day marker is passed over without becoming a column.
     */
    private boolean firstSkipped = false;
    /**
     * True from the opening of the text div until the next closing div of any kind.
     */
    private boolean forecastTextStarted = false;

    /**
     * Shared by both captures; recognised start tags clear it so that it holds only the text of
     * the element being read.
     */
    private StringBuilder builder = new StringBuilder();
    /**
     * Indexed [row][col], with row 0 holding day and date and rows 2 and 3 the temperatures; other
     * rows are reached by counting stats blocks, so a value's row depends on how many blocks came
     * before it in the column.
     */
    private String[][] forecast = new String[8][7];
    private String forecastText;
    private int row = 0;
    /**
     * Starts at -1 so that the first counted day div raises it to column 0.
     */
    private int col = -1;
    private DataElement activeDataElement = DataElement.NONE;


    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public String getForecastText() {
        return this.forecastText;
    }

    public String[][] getForecast() {
        return forecast;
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
        // The text and day divs are matched with contains, but the classes in the switch below
        // must match exactly.
        if (localName.equalsIgnoreCase("div")) {
            if (attributes.getValue("class") != null && attributes.getValue("class").contains("weather__text")) {
                forecastTextStarted = true;
                return;
            }
            if (attributes.getValue("class") != null && attributes.getValue("class").contains("weather-forecast__day")
                            && !firstSkipped) {
                firstSkipped = true;
                return;
            }
            // Each further day div opens a new column: the second day div gives col 0 and the
            // seventh gives col 6, which switches collection off for good because col only grows.
            if (attributes.getValue("class") != null && attributes.getValue("class").contains("weather-forecast__day")
                            && firstSkipped) {
                colStarted = true;
                col++;
                if (col > 5)
                    colStarted = false;
                row = 0;
                return;
            }
            // Divs without a class leave the buffer untouched, so their text keeps adding to the
            // value being read.
            if (attributes.getValue("class") == null)
                return;
            switch (attributes.getValue("class")) {
                case "weather-forecast__weekday":
                    builder.setLength(0);
                    activeDataElement = DataElement.DAY;
                    // The weekday resets the row so that day and date both land in row 0 of the
                    // column.
                    row = 0;
                    break;
                case "weather-forecast__date":
                    builder.setLength(0);
                    activeDataElement = DataElement.DATE;
                    break;
                case "weather-forecast__stats":
                    builder.setLength(0);
                    // Each stats block moves one row down before its name and its value are read.
                    row++;
                    break;
                case "weather-forecast__stats-name":
                    builder.setLength(0);
                    activeDataElement = DataElement.STATS_NAME;
                    break;
            }
            return;
        }
        if (localName.equalsIgnoreCase("span") && attributes.getValue("class") != null) {
            // Any span with a class clears the buffer, whether or not its class is one of the
            // cases below.
            builder.setLength(0);
            switch (attributes.getValue("class")) {
                case "weather-forecast__temperature-label":
                    activeDataElement = DataElement.TEMPERATURE_LABEL;
                    break;
                case "weather-forecast__temperature-range":
                    // A range span after a Max. label goes to row 2; after Min. it goes one row
                    // down, which is row 3 when it follows the max value.
                    if (activeDataElement == DataElement.MAX)
                        row = 2;
                    else if (activeDataElement == DataElement.MIN)
                        row++;
                    break;
            }
            return;
        }
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Closing h2 and p tags insert line-break markup, and the first closing div ends the text
        // capture with the buffer trimmed.
        if (forecastTextStarted) {
            if (localName.equalsIgnoreCase("div")) {
                forecastTextStarted = false;
                forecastText = builder.toString().trim();
            } else if (localName.equalsIgnoreCase("h2")) {
                builder.append("<br/><br/>");
            } else if (localName.equalsIgnoreCase("p")) {
                builder.append("<br/><br/>");
            }
        }
        if (colStarted) {
            if (localName.equalsIgnoreCase("div")) {
                switch (activeDataElement) {
                    case STATS_NAME:
                        // The stats name picks the kind of the value that follows; an unknown name
                        // sets NONE, so that value is dropped.
                        switch (builder.toString().trim()) {
                            case "Neerslagkans":
                                activeDataElement = DataElement.PERCENTAGE_RAIN;
                                break;
                            case "Neerslag":
                                activeDataElement = DataElement.RAIN;
                                break;
                            case "Zonneschijn":
                                activeDataElement = DataElement.PERCENTAGE_SUN;
                                break;
                            case "Windkracht":
                                activeDataElement = DataElement.WIND;
                                break;
                            default:
                                activeDataElement = DataElement.NONE;
                                break;
                        }
                        builder.setLength(0);
                        break;
                    case PERCENTAGE_RAIN:
                    case RAIN:
                    case WIND:
                    case PERCENTAGE_SUN:
                        // Resetting to NONE lets each label produce only one stored value.
                        forecast[row][col] = builder.toString().trim();
                        activeDataElement = DataElement.NONE;
                        break;
                    case DAY:
                        // Keeps the first three characters, so a weekday such as Monday is stored
                        // as Mon.
                        forecast[row][col] = builder.toString().trim().substring(0, 3);
                        break;
                    case DATE:
                        // Appends the date below the day in the same cell, so Mon with 14 August
                        // gives Mon, a blank line, 14, then Aug; the newline test stops a repeated
                        // date div from appending again.
                        if (!forecast[row][col].contains("\n"))
                            forecast[row][col] = forecast[row][col] + "\n\n" + builder.toString().trim().split(" ")[0]
                                            + "\n" + builder.toString().trim().split(" ")[1].substring(0, 3);
                        break;
                }
                return;
            }
            if (localName.equalsIgnoreCase("span")) {
                switch (activeDataElement) {
                    case TEMPERATURE_LABEL:
                        // The label text picks MAX or MIN; any other label leaves the state at
                        // TEMPERATURE_LABEL.
                        if (builder.toString().trim().equals("Max."))
                            activeDataElement = DataElement.MAX;
                        else if (builder.toString().trim().equals("Min."))
                            activeDataElement = DataElement.MIN;
                        break;
                    case MAX:
                    case MIN:
                        // Falls through into the NONE case, which only breaks.
                        forecast[row][col] = builder.toString().trim();
                        activeDataElement = DataElement.NONE;
                    case NONE:
                        break;
                }
                return;
            }
        }
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Text outside both captures is never buffered.
        if (forecastTextStarted || colStarted)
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
