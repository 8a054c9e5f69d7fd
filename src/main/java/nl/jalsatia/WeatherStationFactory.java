/*
 * Downloads an XML feed of weather stations, parses it with a SAX reader into StationHandler, and
 * caches the resulting list in static fields for fifteen minutes. After each successful parse,
 * stations showing the sun icon take their icons from the nearest station with another icon.
 * getWeatherStation goes through the same cache and returns the station nearest to a coordinate.
 */
package nl.jalsatia;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import nl.jalsatia.weather.StationHandler;
import nl.jalsatia.weather.library.R;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Factory to create WeatherStation objects.
 */
public class WeatherStationFactory {
	
	/**
	 * Epoch milliseconds of the last successful fetch; it starts at 0, so the first call always
	 * fetches.
	 */
	private static long lastUpdated;
	/**
	 * Cached list, null until a fetch succeeds and kept when a later fetch fails.
	 */
	private static List<WeatherStation> stations;
	
	public static List<WeatherStation> retrieveStations(Context context, boolean force) {
		// Refetches when forced or after more than 900000 ms (15 minutes); a call 10 minutes after
		// a fetch just returns the cache.
		if (force || (new Date().getTime()-lastUpdated > 15*60*1000)) {
			try {
				// Fetch document
				URLConnection connection = new URL("https://xml.buienradar.nl/").openConnection();
				connection.connect();
				InputStream inputStream = connection.getInputStream();
				BufferedInputStream inStream = new BufferedInputStream(inputStream);
	
				// Create handler and parse
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xmlReader = sp.getXMLReader();
				// Never resolve external entities
				xmlReader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						// Any referenced external resource is replaced by empty input, so the
						// parser loads nothing from outside the document.
						return new InputSource(new StringReader(""));
					}
				});
				StationHandler stationHandler = new StationHandler();
				xmlReader.setContentHandler(stationHandler);
				InputSource is = new InputSource(inStream);
				try {
					xmlReader.parse(is);
				} finally {
					// Closes the stream even when parsing throws.
					inStream.close();
				}
				
				// The cache is replaced only after parsing finished without an exception.
				stations = stationHandler.getWeatherStations();
				// Improve icons based on closest station
				for (WeatherStation s : stations) {
					if (s.getIconSrcId()==R.drawable.widget_sun) {
						// Calculate closest
						WeatherStation closestStation = null;
						double closestDistance = Float.MAX_VALUE;
						for (WeatherStation i : stations) {
							double dLatitude = Math.abs(s.getLatitude()-i.getLatitude());
							double dLongitude = Math.abs(s.getLongitude()-i.getLongitude());
							// Straight-line distance in raw degrees, not on the globe: differences
							// of 3 and 4 give 5.
							double distance = Math.sqrt(Math.pow(dLatitude, 2) + Math.pow(dLongitude, 2));
							// The sun station itself never matches, because its own icon is the
							// sun. Updates happen in place, so a station already switched earlier
							// in the loop can serve as the source for a later one.
							if (distance < closestDistance && i.getIconSrcId()!=R.drawable.widget_sun) {
								closestDistance = distance;
								closestStation = i;
							}
						}
						// Update icons
						if (closestStation != null) {
							s.setIconSrcId(closestStation.getIconSrcId());
							s.setIconSmallSrcId(closestStation.getIconSmallSrcId());
						}
					}
				}
				
				// Left unchanged when any step fails, so the next call tries again.
				lastUpdated = new Date().getTime();
			}
		    catch(Exception e) {
		        // Errors are logged and swallowed; the old list is returned, or null if no fetch
		        // has ever succeeded.
		        Log.e("Het Weer", "WeatherStationFactory", e);
			}
		}
		return stations;
	}

	/**
	 * Returns null when no stations are available; on equal distances the earlier station in the
	 * list wins, because only a strictly smaller distance replaces it.
	 */
	public static WeatherStation getWeatherStation(Context context, double latitude, double longitude, boolean force) {
		List<WeatherStation> stations = WeatherStationFactory.retrieveStations(context, force);
		WeatherStation closestStation = null;
		if (stations!=null && !stations.isEmpty()) {
			double closestDistance = Float.MAX_VALUE;
			for (WeatherStation i : stations) {
				double dLatitude = Math.abs(latitude-i.getLatitude());
				double dLongitude = Math.abs(longitude-i.getLongitude());
				double distance = Math.sqrt(Math.pow(dLatitude, 2) + Math.pow(dLongitude, 2));
				if (distance < closestDistance) {
					closestDistance = distance;
					closestStation = i;
				}
			}
		}
		return closestStation;
	}
}
