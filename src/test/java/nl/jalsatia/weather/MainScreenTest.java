/*
 * Drives the app from its launch through Host against WeatherServer, checking what each tab shows
 * and fetches. The tests cover chart cycling, the long-forecast table, the chart buttons,
 * settings, ads, a failed download and leaving the screen mid-download. WeatherServer's request
 * list is shared across tests and only grows, so each wait first notes its size and then looks
 * only at later entries. lastRequest takes the newest matching entry. setHour changes the JVM's
 * default time zone, which restoreZone puts back after each test.
 */
package nl.jalsatia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.jalsatia.weather.library.R;
import nl.jalsatia.weather.map.StationMapActivity;
import nl.jalsatia.weather.stubs.WeatherServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's jobs, from the start, against the weather-server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit creates a new instance per test, so this holds the zone as it was before that test
     * could call setHour.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Activity activity;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Picks a time zone in which it is now this hour of the day. */
    static void setHour(int hour) {
        // The offset is the wanted hour minus the current UTC hour, folded into the range -12 to
        // +11. Example for hour 23 at 10 UTC: 23 - 10 + 12 = 25, floorMod 24 gives 1, minus 12
        // gives -11, so the zone is GMT-11:00 and the local time is 23. %+03d always writes a sign
        // and two digits, such as +09.
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(hour - utc + 12, 24) - 12)));
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Host.application());
    }

    /**
     * Positions follow MainActivityBase's order: 0 forecast, 1 long forecast, 2 rain radar, 3
     * charts. Selecting through the action bar calls the tab listener as a tap would.
     */
    static void selectTab(Activity activity, int position) {
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(position));
    }

    /** Runs the app until it has fetched a file whose address holds the name and the progress bar is gone. */
    static void awaitFetched(Activity activity, int from, String name, int progressBar) throws InterruptedException {
        // Both conditions must hold together. runUntil gives up after 20 seconds, and the
        // assertion then fails with the name as its message.
        assertTrue(name, Host.runUntil(() -> {
            List<String> requests = WeatherServer.requests();
            // Starting the sublist at from ignores requests made before the caller's action,
            // including those from an earlier test's screens.
            return requests.subList(from, requests.size()).stream().anyMatch(r -> r.contains(name))
                    && activity.findViewById(progressBar).getVisibility() != View.VISIBLE;
        }));
    }

    /** The last request whose address holds the part: an earlier test's screens may still be downloading. */
    private static String lastRequest(String part) {
        // reduce keeps the later of each pair and so ends on the last match. get throws if nothing
        // matched.
        return WeatherServer.requests().stream().filter(r -> r.contains(part)).reduce((first, second) -> second).get();
    }

    private void click(int button, String fetches, int progressBar) throws InterruptedException {
        // The size is noted before the click, so only requests the click causes are counted.
        int from = WeatherServer.requests().size();
        activity.findViewById(button).performClick();
        awaitFetched(activity, from, fetches, progressBar);
    }

    private void assertImage(int view, int drawable) {
        // The selected state of a button is checked by the drawable resource its image was created
        // from.
        assertEquals(drawable, shadowOf(((ImageView) activity.findViewById(view)).getDrawable()).getCreatedFromResId());
    }

    private void launch() throws Exception {
        int from = WeatherServer.requests().size();
        activity = Host.launch().get();
        // Launch is done once the forecast chart from kaart_verwachtingen has been fetched and the
        // progress bar has gone.
        awaitFetched(activity, from, "kaart_verwachtingen", R.id.WeatherProgressBar);
    }

    @Test
    public void forecastTabCyclesChartsAndShowsWarningsAndText() throws Exception {
        // At noon the forecast tab starts on today's day chart with the today icon selected.
        setHour(12);
        launch();
        assertTrue(lastRequest("kaart_verwachtingen").endsWith("Vandaag_dag.gif"));
        assertImage(R.id.TodayTomorrowButton, R.drawable.ic_button_today_selected);
        assertNotNull(((ImageView) activity.findViewById(R.id.WeatherChartImage)).getDrawable());

        // Each press moves to the next chart: tomorrow night, then tomorrow day, then back to
        // today day, and the button's icon follows.
        click(R.id.TodayTomorrowButton, "Morgen_nacht.gif", R.id.WeatherProgressBar);
        assertImage(R.id.TodayTomorrowButton, R.drawable.ic_button_tonight_selected);
        click(R.id.TodayTomorrowButton, "Morgen_dag.gif", R.id.WeatherProgressBar);
        assertImage(R.id.TodayTomorrowButton, R.drawable.ic_button_tomorrow_selected);
        click(R.id.TodayTomorrowButton, "Vandaag_dag.gif", R.id.WeatherProgressBar);

        // Opening the warnings chart deselects the day button, which falls back to its plain today
        // icon.
        click(R.id.AlertButton, "waarschuwing_land_0_new.gif", R.id.WeatherProgressBar);
        assertImage(R.id.AlertButton, R.drawable.ic_button_weatheralarm_selected);
        assertImage(R.id.TodayTomorrowButton, R.drawable.ic_button_today);

        click(R.id.ForcastTextButton, "/nederland-nu/weer/verwachtingen", R.id.WeatherProgressBar);
        assertImage(R.id.ForcastTextButton, R.drawable.ic_button_text_selected);
        TextView text = activity.findViewById(R.id.ForcastText);
        // The text shows up after the fetch, so the test waits for it. The chart image is hidden
        // while the text is shown.
        assertTrue(Host.runUntil(() -> text.getText().toString().startsWith("Vandaag bewolkt en droog, vrijdag regen\n\nVandaag blijft")));
        assertEquals(View.GONE, activity.findViewById(R.id.WeatherChartImage).getVisibility());
    }

    @Test
    public void atNightTheChartButtonSkipsToday() throws Exception {
        // At 23:00 the app starts on tomorrow night, and the button uses its today-inactive icons.
        setHour(23);
        launch();
        assertTrue(lastRequest("kaart_verwachtingen").endsWith("Morgen_nacht.gif"));
        assertImage(R.id.TodayTomorrowButton, R.drawable.ic_button_tonight_selected_today_inactive);
        // At night the cycle alternates only between the two tomorrow charts and never returns to
        // today.
        click(R.id.TodayTomorrowButton, "Morgen_dag.gif", R.id.WeatherProgressBar);
        assertImage(R.id.TodayTomorrowButton, R.drawable.ic_button_tomorrow_selected_today_inactive);
        click(R.id.TodayTomorrowButton, "Morgen_nacht.gif", R.id.WeatherProgressBar);
        click(R.id.AlertButton, "waarschuwing", R.id.WeatherProgressBar);
        // Once the warnings chart is open, the day button shows today as inactive.
        assertImage(R.id.TodayTomorrowButton, R.drawable.ic_button_today_inactive);
    }

    @Test
    public void longForecastTabShowsFiveDaysFromThePage() throws Exception {
        launch();
        int from = WeatherServer.requests().size();
        selectTab(activity, 1);
        awaitFetched(activity, from, "/nederland-nu/weer/verwachtingen", R.id.ForcastProgressBar);
        TableLayout table = activity.findViewById(R.id.Forcast);
        // The day names, then max, min, rain, rain chance, wind and sun, each after a spacer row.
        String[][] expected = {
                {"don\n\n18\ndec", "vri\n\n19\ndec", "zat\n\n20\ndec", "zon\n\n21\ndec", "maa\n\n22\ndec"},
                {"7 / 9", "5 / 8", "4 / 7", "3 / 6", "2 / 5"},
                {"3 / 5", "1 / 4", "0 / 3", "-2 / 1", "-3 / 0"},
                {"0-2 ", "2-6 ", "0-1 ", "0 ", "0 "},
                {"40", "80", "30", "10", "10"},
                {"4", "5", "3", "2", "2"},
                {"10", "5", "30", "50", "60"}};
        // Seven data rows at even indexes, with six spacer rows between them, make thirteen
        // children.
        assertEquals(13, table.getChildCount());
        for (int row = 0; row < expected.length; row++) {
            TableRow tableRow = (TableRow) table.getChildAt(row * 2);
            // Each data row has a label cell first and then five day cells, hence the day + 1
            // below.
            assertEquals(6, tableRow.getChildCount());
            for (int day = 0; day < 5; day++) {
                // Unlike the handler's raw values, the screen drops units: rain keeps a trailing
                // space before its missing unit, and percentages lose their sign.
                assertEquals(expected[row][day], ((TextView) tableRow.getChildAt(day + 1)).getText().toString());
            }
        }
        // Child 2 is the max row, and its label cell holds the max-temperature icon.
        assertEquals(R.drawable.ic_icon_max_temp, shadowOf(((ImageView) ((TableRow) table.getChildAt(2)).getChildAt(0)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void chartsTabShowsTemperatureThenSightAndWind() throws Exception {
        launch();
        int from = WeatherServer.requests().size();
        selectTab(activity, 3);
        awaitFetched(activity, from, "actueel-weer/temperatuur.png", R.id.CurrentWeatherProgressBar);
        assertImage(R.id.TemperatureButton, R.drawable.ic_button_temp_selected);
        ImageView chart = activity.findViewById(R.id.CurrentWeatherImage);
        assertTrue(Host.runUntil(() -> chart.getDrawable() != null));

        click(R.id.SightButton, "actueel-weer/zicht.png", R.id.CurrentWeatherProgressBar);
        assertImage(R.id.SightButton, R.drawable.ic_button_sight_selected);
        assertImage(R.id.TemperatureButton, R.drawable.ic_button_temp);
        click(R.id.WindButton, "actueel-weer/windkracht.png", R.id.CurrentWeatherProgressBar);
        assertImage(R.id.WindButton, R.drawable.ic_button_wind_selected);
        assertImage(R.id.SightButton, R.drawable.ic_button_sight);
    }

    @Test
    public void settingsAreStoredAndTheTabsFollowThemOnResume() throws Exception {
        launch();
        // Robolectric records a started activity instead of running it, so the intent is taken and
        // started through Host.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PreferenceActivity settings = (PreferenceActivity) Host.start(intent).get();
        assertEquals(SettingsActivity.class, settings.getClass());
        // The default of 60 has been stored; changing the ListPreference writes its new value into
        // preferences straight away.
        assertEquals("60", preferences().getString("minute_selection", null));
        ((ListPreference) settings.findPreference("minute_selection")).setValue("120");
        for (String checkBox : new String[] {"display_in_minutes", "display_snow", "display_snowradar"}) {
            // Asking with a default of true only passes if false is actually stored, so launch has
            // written the checkbox defaults.
            assertFalse(preferences().getBoolean(checkBox, true));
            ((CheckBoxPreference) settings.findPreference(checkBox)).setChecked(true);
            assertTrue(preferences().getBoolean(checkBox, false));
        }
        assertEquals("120", preferences().getString("minute_selection", null));

        int from = WeatherServer.requests().size();
        selectTab(activity, 3);
        awaitFetched(activity, from, "temperatuur.png", R.id.CurrentWeatherProgressBar);
        // With display_snow now on, the charts tab shows the snow icon on the sight button.
        assertImage(R.id.SightButton, R.drawable.ic_button_snow);
        // The expected address reuses the name of the snow chart that WeatherServer placed,
        // without its first two characters.
        click(R.id.SightButton, "/sx/sx" + WeatherServer.todaysSnowChart().getName().substring(2), R.id.CurrentWeatherProgressBar);
        assertImage(R.id.SightButton, R.drawable.ic_button_snow_selected);

        selectTab(activity, 2);
        // The radar tab's views exist only after it is built, hence the null check. With
        // display_in_minutes on, the time reads as a negative minutes offset such as -1:30.
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.TimeTextView) != null
                && ((TextView) activity.findViewById(R.id.TimeTextView)).getText().toString().matches("-\\d:\\d\\d")));
        // With display_snowradar on, radar frames are requested from the snow map.
        assertTrue(lastRequest("/image/1.0/").contains("snowmapnl"));

        shadowOf(activity).clickMenuItem(R.id.menu_station_map);
        assertEquals(StationMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adsAndConsentRunThroughTheStandIns() throws Exception {
        launch();
        // Launch stores the ad unit id in preferences and initializes MobileAds. AdBar holds an
        // AdView as its first child, and still does after switching to the charts tab.
        assertEquals("ca-app-pub-0000000000000000/0000000000", preferences().getString(Constants.SETTING_AD_UNIT_ID, null));
        assertNotNull(MobileAds.getInitializationStatus());
        assertTrue(((ViewGroup) activity.findViewById(R.id.AdBar)).getChildAt(0) instanceof AdView);
        selectTab(activity, 3);
        Host.runUntil(() -> activity.findViewById(R.id.SightButton) != null);
        assertTrue(((ViewGroup) activity.findViewById(R.id.AdBar)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void aFailedDownloadShowsTheFragmentsDialog() throws Exception {
        // commit writes synchronously, so the setting is in place before launch reads it.
        preferences().edit().putBoolean("display_snow", true).commit();
        launch();
        int from = WeatherServer.requests().size();
        selectTab(activity, 3);
        awaitFetched(activity, from, "temperatuur.png", R.id.CurrentWeatherProgressBar);
        // Removing today's snow chart makes its fetch fail. The finally block puts the chart back
        // even if the wait fails, so later tests still find it.
        assertTrue(WeatherServer.todaysSnowChart().delete());
        try {
            click(R.id.SightButton, "/sx/sx", R.id.CurrentWeatherProgressBar);
        } finally {
            WeatherServer.placeTodaysSnowChart();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Het plaatje is nu niet beschikbaar. Probeer het later opnieuw.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void leavingTheScreenDuringDownloadsDropsThem() throws Exception {
        // Download threads that finish after the activity is gone would report crashes here. The
        // list is copy-on-write because worker threads add to it while the main thread reads it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            int from = WeatherServer.requests().size();
            ActivityController<? extends Activity> app = Host.launch();
            activity = app.get();
            // This adds a text download and the charts tab's download to launch's chart download,
            // then destroys the activity while all three run.
            activity.findViewById(R.id.ForcastTextButton).performClick();
            selectTab(activity, 3);
            shadowOf(Looper.getMainLooper()).idle();
            app.pause().stop().destroy();
            // Waits until all three requests have reached the server. Each request matches at most
            // one filter, since kaart_verwachtingen has no slash before verwachtingen.
            assertTrue(Host.runUntil(() -> {
                List<String> requests = WeatherServer.requests().subList(from, WeatherServer.requests().size());
                return requests.stream().filter(r -> r.contains("kaart_verwachtingen") || r.contains("/verwachtingen")
                        || r.contains("temperatuur.png")).count() == 3;
            }));
            // The sleep lets the downloads finish and post their results, and idling then runs
            // those results against the destroyed activity.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(), crashes);
        } finally {
            // Clearing the handler stops later tests from recording into this test's list.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
