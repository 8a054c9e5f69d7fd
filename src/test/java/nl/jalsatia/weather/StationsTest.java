/*
 * Checks StationHandler by running it through a SAX parser over fragments wrapped in a
 * weerstations root, and checks WeatherStationFactory against WeatherServer. The handler tests pin
 * how dashes, unparsable values, dates and icon letters are read. The factory test reaches the
 * private static lastUpdated by reflection to age the cache to either side of fifteen minutes, and
 * counts feed requests to see when it fetched.
 */
package nl.jalsatia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import nl.jalsatia.WeatherStation;
import nl.jalsatia.WeatherStationFactory;
import nl.jalsatia.weather.library.R;
import nl.jalsatia.weather.stubs.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The rules of the station feed's handler and of the station factory that the widget and the map rest on. */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {

    static List<WeatherStation> parse(String stations) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        StationHandler handler = new StationHandler();
        reader.setContentHandler(handler);
        // The fragments have no root of their own, so one is added to make the XML well formed.
        reader.parse(new InputSource(new StringReader("<weerstations>" + stations + "</weerstations>")));
        return handler.getWeatherStations();
    }

    @Test
    public void aDashKeepsTheFieldAndAStationWithoutTemperatureIsDropped() throws Exception {
        // A dash leaves the field as it was: the second temperature keeps 6.5, lat stays 0 and
        // windrichting null. Hoorn, whose only temperature is a dash, and Ell, with none, are
        // dropped; the name loses its Meetstation prefix.
        List<WeatherStation> stations = parse("<weerstation><temperatuurGC>6.5</temperatuurGC><temperatuurGC>-</temperatuurGC>"
                + "<lat>-</lat><windrichting>-</windrichting><stationnaam>Meetstation Arnhem</stationnaam></weerstation>"
                + "<weerstation><stationnaam>Hoorn</stationnaam><temperatuurGC>-</temperatuurGC></weerstation>"
                + "<weerstation><stationnaam>Ell</stationnaam></weerstation>");
        assertEquals(1, stations.size());
        assertEquals("Arnhem", stations.get(0).getName());
        assertEquals(6.5f, stations.get(0).getTemperature(), 0);
        assertEquals(0f, stations.get(0).getLatitude(), 0);
        assertEquals(null, stations.get(0).getWinddirection());
    }

    @Test
    public void aValueThatWontParseIsSkippedAndTheRestIsRead() throws Exception {
        // vier won't parse as a number, so the Beaufort speed stays 0 while the later humidity and
        // datum are still read.
        WeatherStation station = parse("<weerstation><temperatuurGC>4</temperatuurGC><windsnelheidBF>vier</windsnelheidBF>"
                + "<luchtvochtigheid>80</luchtvochtigheid><datum>12-17-2026 10:50:00</datum></weerstation>").get(0);
        assertEquals(0, station.getWindspeedBF());
        assertEquals(80, station.getHumidity());
        // datum is read month first; the deprecated Date constructor counts years from 1900 and
        // months from 0, so month 12 appears as 11.
        assertEquals(new Date(126, 11, 17, 10, 50), station.getUpdated().getTime());
    }

    @Test
    public void theFirstLetterOfTheIconIdChoosesTheIcon() throws Exception {
        String letters = "abdefghlopqtzB";
        int[] icons = {R.drawable.widget_sun, R.drawable.widget_sun_cloud, R.drawable.widget_cloud, R.drawable.widget_mist,
                R.drawable.widget_cloud_rain_light, R.drawable.widget_lightning, R.drawable.widget_cloud_snow_rain,
                R.drawable.widget_cloud_rain, R.drawable.widget_sun_cloud, R.drawable.widget_cloud,
                R.drawable.widget_cloud_rain_light, R.drawable.widget_cloud_snow, R.drawable.widget_sun, R.drawable.widget_sun};
        StringBuilder feed = new StringBuilder();
        for (char letter : letters.toCharArray()) {
            // Each station carries a temperature, since one without is dropped; only the ID's
            // first letter should matter, the x after it doesn't.
            feed.append("<weerstation><temperatuurGC>1</temperatuurGC><icoonactueel ID=\"").append(letter).append("x\"/></weerstation>");
        }
        List<WeatherStation> stations = parse(feed.toString());
        for (int i = 0; i < icons.length; i++) {
            // z and upper-case B give the sun, as a does; large and small icon ids agree for every
            // letter.
            assertEquals(letters.charAt(i) + "", icons[i], stations.get(i).getIconSrcId());
            assertEquals(icons[i], stations.get(i).getIconSmallSrcId());
        }
    }

    private static long feedRequests() {
        // Counts only requests equal to the feed's address, so frame and other requests are left
        // out.
        return Collections.frequency(WeatherServer.requests(), "xml.buienradar.nl/");
    }

    @Test
    public void theFactoryKeepsTheStationsFifteenMinutesUnlessForcedAndFindsTheNearest() throws Exception {
        WeatherServer.start();
        // Forced, so a list cached by an earlier test in the same JVM is not reused.
        List<WeatherStation> stations = WeatherStationFactory.retrieveStations(Host.application(), true);
        long fetched = feedRequests();
        assertEquals(7, stations.size());
        assertSame(stations, WeatherStationFactory.retrieveStations(Host.application(), false));
        assertEquals(fetched, feedRequests());

        Field lastUpdated = WeatherStationFactory.class.getDeclaredField("lastUpdated");
        lastUpdated.setAccessible(true);
        // lastUpdated holds epoch millis; 14 minutes back is still fresh and returns the same list
        // with no request, while 16 minutes back makes the next call fetch a new list.
        lastUpdated.set(null, new Date().getTime() - 14 * 60 * 1000);
        assertSame(stations, WeatherStationFactory.retrieveStations(Host.application(), false));
        lastUpdated.set(null, new Date().getTime() - 16 * 60 * 1000);
        assertNotSame(stations, WeatherStationFactory.retrieveStations(Host.application(), false));
        assertEquals(fetched + 1, feedRequests());
        // A forced call fetches even though the cache is fresh.
        WeatherStationFactory.retrieveStations(Host.application(), true);
        assertEquals(fetched + 2, feedRequests());

        // The station nearest the given point is picked from the cached seven.
        assertEquals("Vlissingen", WeatherStationFactory.getWeatherStation(Host.application(), 51.5, 3.9, false).getName());
        assertEquals("Twenthe", WeatherStationFactory.getWeatherStation(Host.application(), 52.2, 7.0, false).getName());
    }
}
