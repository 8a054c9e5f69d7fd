/*
 * Builds the main screen as an action bar in tab navigation mode with four tabs, each tying a
 * string tag and one fragment together through a FragmentTabListener. The tabs are added in the
 * order forecast, long forecast, rain radar, charts, so their positions run from 0 to 3 in that
 * order. The options menu answers its settings and station map items by starting the matching
 * activity.
 */
package nl.jalsatia.weather;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import nl.jalsatia.weather.fragment.ChartsFragment;
import nl.jalsatia.weather.fragment.ForecastFragment;
import nl.jalsatia.weather.fragment.ForecastLongFragment;
import nl.jalsatia.weather.fragment.FragmentBase;
import nl.jalsatia.weather.fragment.FragmentTabListener;
import nl.jalsatia.weather.fragment.RainRadarFragment;
import nl.jalsatia.weather.library.R;
import nl.jalsatia.weather.map.StationMapActivity;

/**
 * Main screen: the forecast, long forecast, radar and charts as action-bar tabs, with a menu that
 * opens the settings and the station map.
 */
public class MainActivityBase extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The code expects the activity's theme to supply an action bar; without one this value is
        // null and the next call throws.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        addTab(actionBar, R.string.tab_forecast, "Forecast", new ForecastFragment());
        addTab(actionBar, R.string.tab_forecast_long, "ForecastLong", new ForecastLongFragment());
        addTab(actionBar, R.string.tab_rainradar, "RainRadar", new RainRadarFragment());
        addTab(actionBar, R.string.tab_charts, "Charts", new ChartsFragment());
    }

    /**
     * Each call builds a new Tab and appends it, so the order of calls fixes each tab's position.
     */
    private void addTab(ActionBar actionBar, int title, String tag, FragmentBase fragment) {
        actionBar.addTab(actionBar.newTab().setText(title)
                .setTabListener(new FragmentTabListener<>(tag, fragment)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item starts its activity and returns true so that the item counts as
        // consumed.
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_station_map) {
            startActivity(new Intent(this, StationMapActivity.class));
            return true;
        }
        // Ids other than the two above go on to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
