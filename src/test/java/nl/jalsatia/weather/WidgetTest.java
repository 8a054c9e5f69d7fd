/*
 * Places the home-screen widget through Host.placeWidget and reads its text and icon views, with
 * the location set beforehand by locateAt or fixAt, which StationMapTest also uses. The tests
 * cover a fix, no fix, no permission, and a refresh click that fetches the feed again and shows a
 * new nearest station, then a tap that starts MainActivity.
 */
package nl.jalsatia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.jalsatia.weather.library.R;
import nl.jalsatia.weather.stubs.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home-screen widget's jobs, placed as a home screen does, against the weather-server replacement. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Coarse then fine location, the order StationMapTest expects the map to ask for them in.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /** Grants the location and gives the enabled provider this last known fix. */
    static void locateAt(double latitude, double longitude) {
        shadowOf(Host.application()).grantPermissions(LOCATION);
        fixAt(latitude, longitude);
    }

    static void fixAt(double latitude, double longitude) {
        // A GPS fix stamped with the current time, which the shadow LocationManager then reports
        // for that provider.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Host.application().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static void assertIcon(View widget, int drawable) {
        // Compares the resource the icon drawable was created from, not its pixels.
        assertEquals(drawable, shadowOf(((ImageView) widget.findViewById(R.id.WeatherIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withAFixTheWidgetShowsTheNearestStation() throws Exception {
        locateAt(53.2, 6.5);
        View widget = Host.placeWidget();
        // Temperature with a degree sign, wind as direction and Beaufort number, and the station
        // name with its update time.
        assertEquals("5.2\u00B0", text(widget, R.id.Temperature));
        assertEquals("W 3", text(widget, R.id.WindspeedBF));
        assertEquals("Groningen 10:50", text(widget, R.id.StationName));
        assertIcon(widget, R.drawable.widget_cloud);
    }

    @Test
    public void aStationWithASunIconShowsTheIconOfItsNearestStationWithAnother() throws Exception {
        locateAt(52.3, 4.7);
        View widget = Host.placeWidget();
        assertEquals("Schiphol 10:50", text(widget, R.id.StationName));
        // Schiphol gives the name, but the icon is sun-and-cloud rather than the sun.
        assertIcon(widget, R.drawable.widget_sun_cloud);
    }

    @Test
    public void withoutAFixTheWidgetShowsTheStationNearestUtrecht() throws Exception {
        // Permission without any fix falls back to De Bilt.
        shadowOf(Host.application()).grantPermissions(LOCATION);
        assertEquals("De Bilt 10:50", text(Host.placeWidget(), R.id.StationName));
    }

    @Test
    public void withoutPermissionTheWidgetHasNoLocation() throws Exception {
        View widget = Host.placeWidget();
        assertEquals("Geen locatie gegevens", text(widget, R.id.StationName));
        // Without permission the name shows the no-location text and the temperature stays empty.
        assertEquals("", text(widget, R.id.Temperature));
    }

    @Test
    public void refreshUpdatesTheWidgetAgainAndATapOpensTheApp() throws Exception {
        locateAt(50.9, 5.7);
        View widget = Host.placeWidget();
        assertEquals("Maastricht 10:50", text(widget, R.id.StationName));

        // The fix moves to Vlissingen before the refresh, so the refreshed widget must follow it.
        locateAt(51.4, 3.6);
        int from = WeatherServer.requests().size();
        widget.findViewById(R.id.Refresh).performClick();
        // Pending broadcasts are delivered first; the checks then need a new feed request since
        // from and the new station.
        Host.deliverBroadcasts();
        assertTrue(WeatherServer.requests().subList(from, WeatherServer.requests().size()).contains("xml.buienradar.nl/"));
        assertEquals("Vlissingen 10:50", text(widget, R.id.StationName));

        widget.findViewById(R.id.WidgetLayout).performClick();
        // A tap on the layout starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(Host.application()).getNextStartedActivity().getComponent().getClassName());
    }
}
