/*
 * Builds the home-screen widget view from the weather station near the device and pushes it to
 * every widget instance. The IntentService runs onHandleIntent on its worker thread, and
 * onHandleIntent calls buildUpdate. buildUpdate picks an enabled low-power location provider and
 * reads its last known location, falling back to fixed coordinates when none is cached. It then
 * asks WeatherStationFactory for a station there. With a station it fills the temperature, wind,
 * name-and-time and icon views; otherwise it shows only a no-location message. The widget and main
 * activity classes come from static fields that the WidgetUpdateService subclass sets in its
 * static initializer.
 */
package nl.jalsatia.weather;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Locale;

import nl.jalsatia.WeatherStation;
import nl.jalsatia.WeatherStationFactory;
import nl.jalsatia.weather.library.R;

/** Updates the widget with the weather of the station for the current location.
 */
public class WidgetUpdateServiceBase  extends IntentService {

    /**
     * Set by the WidgetUpdateService static initializer; it is the activity opened when the widget
     * body is tapped.
     */
    protected static Class mainActivityClass;
    /**
     * Set by the WidgetUpdateService static initializer; onHandleIntent uses it to address the
     * widget, and buildUpdate uses it as the Refresh broadcast target.
     */
    protected static Class weatherWidgetClass;

    public WidgetUpdateServiceBase()
    {
        // The string names the IntentService worker thread.
        super("HetWeerUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A ComponentName for the provider class makes updateAppWidget replace the view of every
        // placed instance of this widget at once.
        ComponentName comp = new ComponentName(this, weatherWidgetClass);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetManager.updateAppWidget(comp, buildUpdate(this, intent));
    }

    public RemoteViews buildUpdate(Context context, Intent intent)
    {
        // Hide the view - its not clear if this works since even small changes (Weer/Tempratuur) are
        // animated
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget);
        // Both visibility actions are recorded in one RemoteViews and replayed in order when
        // applied, so the icon ends up VISIBLE.
        remoteViews.setViewVisibility(R.id.WeatherIcon, View.GONE);

        // Tapping Refresh sends a broadcast to the widget class, with request code 0 and no flags.
        PendingIntent pOnClick = PendingIntent.getBroadcast(context, 0, new Intent(context, weatherWidgetClass), 0);
        remoteViews.setOnClickPendingIntent(R.id.Refresh, pOnClick);

        WeatherStation best = null;
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Criteria req = null;
        String provider = null;

        if (locationManager != null)
        {
            req = new Criteria();
            req.setAccuracy(Criteria.ACCURACY_MEDIUM);
            req.setCostAllowed(false);
            req.setAltitudeRequired(false);
            req.setBearingRequired(false);
            req.setPowerRequirement(Criteria.POWER_LOW);
            // Passing true returns only an enabled provider, or null when none matches, which
            // skips the whole location branch below.
            provider = locationManager.getBestProvider(req, true);
        }

        // Without coarse-location permission or a provider, best stays null and the widget shows
        // only the no-location text.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && provider != null)
        {
            Location loc = locationManager.getLastKnownLocation(provider);
            if (loc != null)
            {
                Log.d("Het Weer", "Location: " + loc.getLatitude() + " " + loc.getLongitude());
                // The final true is passed unchanged to the factory.
                best = WeatherStationFactory.getWeatherStation(context, loc.getLatitude(), loc.getLongitude(), true);
            }
            else
            {
                // Try to set Utrecht
                best = WeatherStationFactory.getWeatherStation(context, 52.087402, 5.112657, true);
                // Fixed coordinates keep the widget filled when the provider has no cached
                // location.
                Log.d("Het Weer", "Location: not found, using Utrecht");
            }
        }

        if (best != null)
        {
            // The temperature is followed by a degree sign, so 12 becomes "12°".
            remoteViews.setTextViewText(R.id.Temperature, best.getTemperature() + "\u00B0");
            String wind = best.getWinddirection() + " " + best.getWindspeedBF();
            remoteViews.setTextViewText(R.id.WindspeedBF, wind);

            // 24-hour pattern, so an update at 2:05 pm appears as "14:05" after the station name.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

            remoteViews.setTextViewText(R.id.StationName, best.getName() + " " + sdf.format(best.getUpdated().getTime()));

            remoteViews.setImageViewResource(R.id.WeatherIcon, best.getIconSrcId());

            // Start main activity
            PendingIntent pOnClick2 = PendingIntent.getActivity(
                    context, 0, new Intent(context, mainActivityClass), 0);
            // The body opens the main activity only when a station was found; the Refresh handler
            // is set in both cases.
            remoteViews.setOnClickPendingIntent(R.id.WidgetLayout, pOnClick2);
        }
        else
            remoteViews.setTextViewText(R.id.StationName, "Geen locatie gegevens");

        // Show the view - its not clear if this works since even small changes (Weer/Tempratuur) are
        // animated
        remoteViews.setViewVisibility(R.id.WeatherIcon, View.VISIBLE);

        return remoteViews;
    }
}
