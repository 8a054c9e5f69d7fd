/*
 * Shows the known weather stations as map markers and moves the camera to the user or to the area
 * the stations cover. onCreate loads the map asynchronously; once it has fully loaded, the
 * activity asks for location permissions and then zooms to the last known position with its own
 * marker. Each onResume removes the earlier station markers and starts a background thread. That
 * thread fetches stations, widens the shared bounding box and posts each marker to the UI thread.
 * A final UI task centres the camera on the last known location, or else on the middle of the box.
 * The map field is null until onMyMapReady runs; markers posted before then are dropped.
 */
package nl.jalsatia.weather.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.WeatherStation;
import nl.jalsatia.WeatherStationFactory;
import nl.jalsatia.weather.library.R;

/** Show all found stations on a map.
 *
 */
public class StationMapActivity extends AppCompatActivity {

    /**
     * Set once in onMyMapReady; before then the UI tasks in fillMap skip all map work.
     */
    private GoogleMap map;

    /**
     * Bounding box of the plotted stations; each starting value is replaced by the first station
     * that passes the filter. For stations at latitude 51 and 53, minLat is 51, maxLat is 53 and
     * the centre latitude is 52. The box is not reset on resume, so it only grows.
     */
    float minLat = 100;
    float maxLat = -100;
    float minLon = 100;
    float maxLon = -100;

    /**
     * The station markers on the map, removed when the next resume adds them again.
     */
    private final List<Marker> stationMarkers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stationmap);

        // The layout must hold a SupportMapFragment with id map, or this cast fails.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The callback arrives later on the main thread, so map stays null during onCreate and
        // possibly during the first onResume.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap){
                        onMyMapReady(googleMap);
                    }
                }
        );
    }

    private void onMyMapReady(GoogleMap googleMap)
    {
        this.map = googleMap;

        // M.b.v. onMapLoadedCallback kunnen we de (zoek)locatie bepalen, deze begint nadat de map
        // volledig loaded is. (onMapReady is te vroeg!)
        this.map.setOnMapLoadedCallback( new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Permissions are asked only after the tiles have loaded, so showMyLocation finds
                // the map already set.
                askPermissionsAndShowMyLocation();
            }
        });

        // UI
        this.map.setMapType( GoogleMap.MAP_TYPE_NORMAL );
        this.map.getUiSettings().setZoomControlsEnabled(true);

        Log.d("Het Weer", "Check permission");

        // Indien wel toestemming hebben we een blauw mijn locatie wiel
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            Log.d("Het Weer", "Permission granted");
            // The built-in my-location layer is enabled only if fine permission was already held
            // when the map became ready; a grant made later does not enable it here.
            this.map.setMyLocationEnabled(true);
        }
        else
            Log.d("Het Weer", "Permission denied");
    }

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the dialog raised below.
     */
    public static final int REQUEST_ID_ACCESS_COARSE_FINE_LOCATION = 100;

    private void askPermissionsAndShowMyLocation()
    {
        // === Ask Permission for ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION ===
        if (Build.VERSION.SDK_INT >= 23)
        {
            int accessCoarsePermission =  ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION );
            int accessFinePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

            // If either permission is missing, both are requested, and showMyLocation continues
            // from onRequestPermissionsResult instead.
            if ( accessCoarsePermission != PackageManager.PERMISSION_GRANTED || accessFinePermission != PackageManager.PERMISSION_GRANTED )
            {
                // The permissions the user is asked to allow.
                String[] permissions = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION };

                // Shows a dialog that lists the permissions the user is asked to allow.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_ID_ACCESS_COARSE_FINE_LOCATION );
                return;
            }
        }
        // Below API 23 location permissions are granted at install time, so the location is shown
        // directly.
        this.showMyLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the map may still be null when stations come back. The station
        // markers of an earlier resume are removed first, so that they are not added twice.
        for (Marker marker : stationMarkers)
            marker.remove();
        // Clearing after removal keeps the list holding only markers that are still on the map.
        stationMarkers.clear();
        fillMap();
    }

    private void fillMap()
    {
        // Station retrieval runs off the UI thread; every map call is posted back with
        // runOnUiThread, since GoogleMap must be used from the main thread.
        new Thread() {
            public void run()
            {
                try {
                    List<WeatherStation> stations = WeatherStationFactory.retrieveStations(StationMapActivity.this, false);

                    for (final WeatherStation st : stations)
                    {
                        // Only stations with positive latitude and longitude are plotted and
                        // counted in the bounding box; a station at 0 or below in either is
                        // skipped.
                        if (st.getLongitude() > 0 && st.getLatitude() > 0)
                        {
                            minLat = Math.min(minLat, st.getLatitude());
                            maxLat = Math.max(maxLat, st.getLatitude());
                            minLon = Math.min(minLon, st.getLongitude());
                            maxLon = Math.max(maxLon, st.getLongitude());

                            // The marker options are built on the worker thread; only addMarker
                            // runs on the UI thread.
                            final MarkerOptions marker = new MarkerOptions().title(st.getName()).snippet("Temperatuur: " + st.getTemperature()).position(new LatLng(st.getLatitude(), st.getLongitude()));

                            StationMapActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // If the map is not ready yet, this station's marker is
                                    // dropped and appears only after a later resume.
                                    if (StationMapActivity.this.map != null)
                                        stationMarkers.add(StationMapActivity.this.map.addMarker(marker));
                                }
                            });
                        }
                    }
                }
                finally
                {
                    // Runs after the loop, or when retrieval throws, so the camera still moves in
                    // either case.
                    StationMapActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // The map may not be ready yet
                            if (StationMapActivity.this.map == null)
                                return;

                            LocationManager locationManager = (LocationManager)
                                    StationMapActivity.this.getSystemService(Context.LOCATION_SERVICE);
                            Criteria req = null;
                            String myLocationProvider = null;
                            if (locationManager != null) {
                                req = new Criteria();
                                req.setAccuracy(Criteria.ACCURACY_MEDIUM);
                                req.setCostAllowed(false);
                                // Passing true returns only an enabled provider, or null when none
                                // matches.
                                myLocationProvider = locationManager.getBestProvider(req, true);
                            }

                            boolean centered = false;
                            // Centring on the user needs fine permission, unlike the widget, which
                            // checks coarse.
                            if (myLocationProvider != null && ContextCompat.checkSelfPermission(StationMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            {
                                Location loc = locationManager.getLastKnownLocation(myLocationProvider);
                                if (loc != null)
                                {
                                    // Tell the map to zoom on the specific location (and skip the larger zooms
                                    CameraPosition mine = CameraPosition.builder().target(
                                            new LatLng(loc.getLatitude(), loc.getLongitude())).zoom(8).build();

                                    // Zoom 8 over 1000 ms; centered stops the fallback below from
                                    // overriding this.
                                    StationMapActivity.this.map.animateCamera(CameraUpdateFactory.newCameraPosition(mine), 1000, null);
                                    centered = true;
                                }
                            }

                            if (!centered)
                            {
                                // Tell the map to focus on the center of the area
                                LatLng center = new LatLng((maxLat + minLat) / 2, (maxLon + minLon) / 2);
                                // Zoom 7 is one step wider than the user-centred view, to fit the
                                // area the stations span.
                                CameraPosition mine = CameraPosition.builder().target(center).zoom(7).build();
                                StationMapActivity.this.map.animateCamera(CameraUpdateFactory.newCameraPosition(mine), 1000, null);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    // When you have the request results
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_ID_ACCESS_COARSE_FINE_LOCATION: {
                // Note: If request is cancelled, the result arrays are empty.
                // Permissions granted.
                if ( grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED )
                {
                    Toast.makeText(this, "Permission granted!", Toast.LENGTH_LONG).show();

                    // The request is raised only from onMapLoaded, so map is set when this runs.
                    this.showMyLocation();
                }
                // Cancelled or denied.
                else
                {
                    Toast.makeText(this, "Permission denied!", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    // Find a location provider was turn on
    private String getEnabledLocationProvider()
    {
        LocationManager locationManager = (LocationManager)
                this.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        // An empty Criteria sets no requirements; true limits the answer to enabled providers.
        String bestProvider = locationManager.getBestProvider(criteria, true);

        // Returns null and shows a toast when no enabled provider exists; showMyLocation then
        // stops quietly.
        boolean enabled = bestProvider != null && locationManager.isProviderEnabled(bestProvider);
        if (!enabled)
        {
            Toast.makeText(this, "No location provider enabled!", Toast.LENGTH_LONG).show();
            Log.i("Het Weer", "No location provider enabled!");
            return null;
        }
        return bestProvider;
    }

    /**
     * Suppresses the lint warnings on the location calls, whose permission failure is caught as
     * SecurityException below.
     */
    @SuppressWarnings("all")
    private void showMyLocation()
    {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Find a location provider
        String locationProvider = this.getEnabledLocationProvider();
        if (locationProvider == null)
        {
            return;
        }
        // interval: 1000 = 1 second
        long minTime = 1000;
        // Minimum distance changes (meter)
        float minDistance = 1;

        Location myLocation = null;
        try
        {
            // The empty listener discards every update; only the last known location read next is
            // used. Updates are requested at most every 1000 ms and after at least 1 m of
            // movement.
            locationManager.requestLocationUpdates(
                    locationProvider,
                    minTime,
                    minDistance,
                    location -> { });

            // This may be null if the provider has no cached fix, which leads to the "Location not
            // found" toast.
            myLocation = locationManager.getLastKnownLocation(locationProvider);
        }

            // With Android API >= 23, you need to ask the user for permission to access device location.
        catch (SecurityException e)
        {
            // The message text comes from the SecurityException.
            Toast.makeText(this, "Show My Location Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("Het Weer", "Show My Location Error:" + e.getMessage());
            e.printStackTrace();
            return;
        }

        if (myLocation != null)
        {
            // Add Marker to Map
            LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

            // A second animateCamera call cancels a running animation, so this zoom-13 move is cut
            // short by the tilted zoom-15 view below.
            this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)             // Sets the center of the map to the location
                    .zoom(15)                   // Sets the zoom
                    .bearing(90)                // Sets the orientation of the camera to east
                    .tilt(40)                   // Sets the tilt of the camera to 40 degrees
                    .build();                   // Creates a CameraPosition from the builder

            this.map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            MarkerOptions options = new MarkerOptions();
            options.title("My Location");
            options.snippet("....");
            options.position(latLng);
            // This marker is not kept in stationMarkers, so resuming does not remove it.
            this.map.addMarker(options).showInfoWindow();
        }
        else
        {
            // The map keeps whatever view fillMap gave it.
            Toast.makeText(this, "Location not found!", Toast.LENGTH_LONG).show();
            Log.i("Het Weer", "Location not found");
        }
    }
}
