/*
 * Feeds hand-built HTML or XML through a SAX reader into ForcastHandler, ForcastTextHandler and
 * ForcastTextXmlHandler, then checks what each one collected. The parse helper sets the handler
 * before parsing and returns that same handler, so a test can read its getters right away. day
 * builds one day block of the forecast page from name/value pairs. forecast wraps such blocks in a
 * page and parses it with TagSoup's Parser, which accepts loose HTML.
 */
package nl.jalsatia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.ccil.cowan.tagsoup.Parser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The rules of the forecast page's handlers, and of the two handlers kept for a caller. */
@RunWith(RobolectricTestRunner.class)
public class ForecastHandlersTest {

    /**
     * The type parameter hands back the caller's own handler type without a cast.
     */
    static <T extends ContentHandler> T parse(XMLReader reader, T handler, String page) throws Exception {
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(page)));
        return handler;
    }

    /**
     * stats must hold an even count of strings, read as a name followed by its value.
     */
    static String day(String weekday, String... stats) {
        // Every day shares the same date and the same max and min ranges, so days differ only by
        // weekday and stats.
        StringBuilder day = new StringBuilder("<div class=\"weather-forecast__day\">"
                + "<div class=\"weather-forecast__weekday\">" + weekday + "</div>"
                + "<div class=\"weather-forecast__date\">18 december</div>"
                + "<div><span class=\"weather-forecast__temperature-label\">Max.</span>"
                + "<span class=\"weather-forecast__temperature-range\">7 / 9</span>"
                + "<span class=\"weather-forecast__temperature-label\">Min.</span>"
                + "<span class=\"weather-forecast__temperature-range\">2 / 4</span></div>");
        for (int i = 0; i < stats.length; i += 2) {
            day.append("<div class=\"weather-forecast__stats\"><div class=\"weather-forecast__stats-name\">").append(stats[i])
                    .append("</div><div class=\"weather-forecast__stats-value\">").append(stats[i + 1]).append("</div></div>");
        }
        return day.append("</div>").toString();
    }

    /**
     * The result is indexed by row and then by column: row 0 is the heading, rows 2 and 3 are the
     * max and min ranges, and rows 4 to 7 are the stats values.
     */
    static String[][] forecast(String... days) throws Exception {
        return parse(new Parser(), new ForcastHandler(), "<html><body>" + String.join("", days) + "</body></html>").getForecast();
    }

    @Test
    public void forecastHandlerSkipsTheFirstDayAndFillsARowPerValue() throws Exception {
        // The first day block is skipped, so the second day fills column 0. Its heading is the
        // weekday cut to three letters, a blank line, then the date's day and its month cut to
        // three letters. Row 1 stays null, and so does column 1, because no third day exists.
        String[][] forecast = forecast(day("woensdag", "Neerslag", "9 mm"),
                day("donderdag", "Neerslag", "0-2 mm", "Neerslagkans", "40%", "Windkracht", "4", "Zonneschijn", "10%"));
        assertEquals("don\n\n18\ndec", forecast[0][0]);
        assertNull(forecast[1][0]);
        assertEquals("7 / 9", forecast[2][0]);
        assertEquals("2 / 4", forecast[3][0]);
        assertEquals(Arrays.asList("0-2 mm", "40%", "4", "10%"), Arrays.asList(forecast[4][0], forecast[5][0], forecast[6][0], forecast[7][0]));
        assertNull(forecast[0][1]);
    }

    @Test
    public void forecastHandlerStoresAStatsNameItDoesNotKnowNowhere() throws Exception {
        // Rows follow a stats block's position within the day, not its name: the unknown first
        // block takes row 4 but stores nothing, so Neerslag's value lands in row 5.
        String[][] forecast = forecast(day("woensdag"), day("donderdag", "Luchtdruk", "1012", "Neerslag", "1 mm"));
        assertNull(forecast[4][0]);
        assertEquals("1 mm", forecast[5][0]);
        assertFalse(Arrays.deepToString(forecast).contains("1012"));
    }

    @Test
    public void forecastHandlerKeepsAtMostSixColumns() throws Exception {
        // Eight identical days: the first is skipped, six fill columns 0 to 5, and the seventh is
        // dropped. The arrays have room for a column 6, which stays null.
        String[] days = new String[8];
        Arrays.fill(days, day("zaterdag", "Windkracht", "3"));
        String[][] forecast = forecast(days);
        assertEquals("zat\n\n18\ndec", forecast[0][5]);
        assertEquals("3", forecast[4][5]);
        for (String[] row : forecast) {
            assertNull(row[6]);
        }
    }

    @Test
    public void forecastHandlerEndsTheTextAtTheFirstClosingDivWithBreaksAfterHeadingsAndParagraphs() throws Exception {
        // Collecting stops at the first closing div, here the nested one around Morgen, so the
        // last paragraph is lost. Each closing h2 or p adds two breaks.
        ForcastHandler handler = parse(new Parser(), new ForcastHandler(), "<html><body><div class=\"weather__text\">"
                + "<h2>Zacht</h2><p>Vandaag regen.</p><div>Morgen</div><p>Later</p></div></body></html>");
        assertEquals("Zacht<br/><br/>Vandaag regen.<br/><br/>Morgen", handler.getForecastText());
        // Before any parse the text is null rather than empty.
        assertNull(new ForcastHandler().getForecastText());
    }

    @Test
    public void forcastTextHandlerTakesTheHeadingsAndBodyAfterTheAnchor() throws Exception {
        // Everything before the anchor named verw is ignored. The hoofdkop div becomes a bold h5,
        // the alineakop span an h6 and br becomes <br>. The datumtijd span ends the text, so
        // neither its time nor the words after it appear.
        ForcastTextHandler handler = parse(new Parser(), new ForcastTextHandler(), "<html><body><p>Menu</p><a name=\"verw\"></a>"
                + "<div class=\"hoofdkop\">Weerbericht</div><span class=\"alineakop\">Vandaag</span>Eerst zon<br/>dan regen"
                + "<span class=\"datumtijd\">10:00</span>Niet meer</body></html>");
        assertEquals("<h5><b>Weerbericht</b></h5><h6>Vandaag</h6>Eerst zon<br>dan regen", handler.getForcastText());
    }

    @Test
    public void forcastTextXmlHandlerReadsFieldsByTheirIds() throws Exception {
        // Fields are matched by field_id, and an unknown id is ignored. Newlines in Verwachting
        // become breaks, and wind joins direction and force with a space. There is no rain field,
        // so rain stays null.
        String xml = "<report><report_start_valid_time>2026-12-17T10:00:00</report_start_valid_time><data>"
                + "<field><field_id>Kop</field_id><field_content>Zacht weer</field_content></field>"
                + "<field><field_id>Kort</field_id><field_content>Droog</field_content></field>"
                + "<field><field_id>Verwachting</field_id><field_content>Regel een\nRegel twee</field_content></field>"
                + "<field><field_id>Onbekend</field_id><field_content>xyz</field_content></field>"
                + "<field><field_id>Windrichting</field_id><field_content>ZW</field_content></field>"
                + "<field><field_id>Windkracht</field_id><field_content>4</field_content></field>"
                + "<field><field_id>Zonneschijn</field_id><field_content>30</field_content></field>"
                + "<field><field_id>Middagtemperatuur</field_id><field_content>9</field_content></field>"
                + "</data></report>";
        // A JDK SAX parser is used here rather than TagSoup, since the input is well-formed XML.
        ForcastTextXmlHandler handler = parse(SAXParserFactory.newInstance().newSAXParser().getXMLReader(), new ForcastTextXmlHandler(), xml);
        // The expected heading is formatted with the same patterns in the default locale, so the
        // month name matches under whatever locale the run uses.
        String date = new java.text.SimpleDateFormat("d MMMM yyyy HH:mm").format(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2026-12-17T10:00:00"));
        assertEquals("<b>" + date + "</b><h5><b>Zacht weer</b></h5><h6>Droog</h6>Regel een<br/>Regel twee", handler.getForcastText());
        assertEquals("ZW 4", handler.getWind());
        assertEquals("30", handler.getSunPercentage());
        assertEquals("9", handler.getMaxTemperature());
        assertNull(handler.getRain());
    }
}
