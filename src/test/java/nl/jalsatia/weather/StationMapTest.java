/*
 * Opens the station map from the main screen's menu and inspects the GoogleMap handed to
 * getMapAsync: its markers, settings and camera. open waits until the wanted number of markers and
 * a camera at zoom 8 or less are present. permissionsAsked opens the map without location
 * permission and returns the request it made. The last three tests answer that request through
 * onRequestPermissionsResult: granted, denied, or granted with every provider off.
 */
package nl.jalsatia.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.stream.Collectors;

import nl.jalsatia.weather.library.R;
import nl.jalsatia.weather.map.StationMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The station map's jobs, opened from the main screen's menu, against the weather-server replacement. */
@RunWith(RobolectricTestRunner.class)
public class StationMapTest {

    private StationMapActivity activity;
    /**
     * Filled by the getMapAsync callback in open; null until then.
     */
    private GoogleMap map;

    /** Opens the map from the main screen's menu and waits for its markers and camera. */
    private void open(int markers) throws Exception {
        Activity main = Host.launch().get();
        shadowOf(main).clickMenuItem(R.id.menu_station_map);
        // The menu click only records the intent; Host.start builds the activity it names.
        activity = (StationMapActivity) Host.start(shadowOf(main).getNextStartedActivity()).get();
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(googleMap -> map = googleMap);
        // Zoom 8 or less covers both starting cameras, 7 framing every station and 8 on a fix;
        // zoom 15 comes only after a granted location.
        assertTrue(Host.runUntil(() -> map != null && map.getMarkers().size() == markers && map.getCameraPosition() != null
                && map.getCameraPosition().zoom <= 8));
    }

    private void assertCamera(double latitude, double longitude, float zoom) {
        CameraPosition camera = map.getCameraPosition();
        assertEquals(latitude, camera.target.latitude, 0.0001);
        assertEquals(longitude, camera.target.longitude, 0.0001);
        assertEquals(zoom, camera.zoom, 0);
    }

    @Test
    public void eachStationWithCoordinatesGetsAMarkerAndTheCameraFramesThemAll() throws Exception {
        // Six markers, although the factory yields seven stations: one station has no coordinates.
        open(6);
        assertEquals("De Bilt, Schiphol, Groningen, Vlissingen, Maastricht, Twenthe",
                map.getMarkers().stream().map(Marker::getTitle).collect(Collectors.joining(", ")));
        assertEquals("Temperatuur: 7.4", map.getMarkers().get(0).getSnippet());
        assertEquals(52.1, map.getMarkers().get(0).getPosition().latitude, 0.0001);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(map.getUiSettings().isZoomControlsEnabled());
        assertFalse(map.isMyLocationEnabled());
        // Halfway between latitudes 50.91 and 53.13 and longitudes 3.60 and 6.89, about 52.02 and
        // 5.245, computed from float values.
        assertCamera((50.91f + 53.13f) / 2, (3.60f + 6.89f) / 2, 7);
    }

    @Test
    public void withAFixTheCameraGoesThere() throws Exception {
        shadowOf(Host.application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission and a fix before opening, my-location is on and the camera starts on the
        // fix at zoom 8.
        WidgetTest.fixAt(52.5, 6.0);
        open(6);
        assertTrue(map.isMyLocationEnabled());
        assertCamera(52.5, 6.0, 8);
    }

    private ShadowActivity.PermissionsRequest permissionsAsked() throws Exception {
        open(6);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both coarse and fine location are asked for, in the order of WidgetTest.LOCATION.
        assertArrayEquals(WidgetTest.LOCATION, request.requestedPermissions);
        return request;
    }

    @Test
    public void onceLoadedTheMapAsksForLocationAndMarksItWhenGranted() throws Exception {
        ShadowActivity.PermissionsRequest request = permissionsAsked();
        // Grants the permission and sets a fix before the result arrives, so the handler finds a
        // location.
        WidgetTest.locateAt(52.0, 4.4);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Index 6 is the seventh marker, added after the six stations.
        Marker mine = map.getMarkers().get(6);
        assertEquals("My Location", mine.getTitle());
        assertTrue(mine.isInfoWindowShown());
        assertCamera(52.0, 4.4, 15);
        assertEquals("Permission granted!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedTheMapSaysSo() throws Exception {
        ShadowActivity.PermissionsRequest request = permissionsAsked();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied!", ShadowToast.getTextOfLatestToast());
        assertEquals(6, map.getMarkers().size());
    }

    @Test
    public void grantedWithNoProviderEnabledTheMapSaysSo() throws Exception {
        ShadowActivity.PermissionsRequest request = permissionsAsked();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Every provider is switched off, so although permission is granted no fix can be had.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        shadowOf(Host.application()).grantPermissions(WidgetTest.LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("No location provider enabled!", ShadowToast.getTextOfLatestToast());
        assertEquals(6, map.getMarkers().size());
    }
}
