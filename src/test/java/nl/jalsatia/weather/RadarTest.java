/*
 * Drives the radar tab inside Robolectric and checks it against the requests recorded by
 * WeatherServer. openRadar launches the app, stores in from how many requests were already made
 * and then selects tab 2, so frameTimes reads only the frame times asked for since. retrieve
 * resets from again before running its own RetrieveRainImages thread. The tab tests watch the time
 * label change as the loop moves. The retrieval tests check frame counts, minute steps and labels,
 * across midnight and with the server down.
 */
package nl.jalsatia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import nl.jalsatia.weather.library.R;
import nl.jalsatia.weather.stubs.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The radar tab's jobs, from the start, against the weather-server replacement. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {

    /**
     * Set by openRadar; retrieve opens the tab only while this is still null, so each test opens
     * it at most once.
     */
    private Activity activity;
    /**
     * Index into WeatherServer.requests() where the counted requests begin; reset by openRadar and
     * by retrieve.
     */
    private int from;

    private void openRadar() throws Exception {
        activity = Host.launch().get();
        // Taken before the tab is selected so that every frame request the tab makes falls after
        // it.
        from = WeatherServer.requests().size();
        MainScreenTest.selectTab(activity, 2);
        // A non-empty time label means the first frame has been shown; the assertion fails if
        // Host.runUntil gives up first.
        assertTrue(Host.runUntil(() -> time() != null && time().length() > 0));
    }

    private TextView time() {
        return activity.findViewById(R.id.TimeTextView);
    }

    private ImageView view(int id) {
        return activity.findViewById(id);
    }

    /** The radar frames asked for since the tab opened, by the frame's time. */
    private List<String> frameTimes(String map) {
        List<String> requests = WeatherServer.requests();
        // Each request containing map is cut down to the twelve digits after &t=, a yyyyMMddHHmm
        // time; a matching request without &t= would pass through whole.
        return requests.subList(from, requests.size()).stream().filter(r -> r.contains(map))
                .map(r -> r.replaceAll(".*&t=(\\d{12}).*", "$1")).collect(Collectors.toList());
    }

    private void awaitText(String not) throws InterruptedException {
        // Waits for the label to leave the given text, which is how the tests see the loop move on
        // to another frame.
        assertTrue(Host.runUntil(() -> !time().getText().toString().equals(not)));
    }

    @Test
    public void rainRadarLoopsFramesAndTheirTimesOverTheMap() throws Exception {
        openRadar();
        assertEquals(R.drawable.kaart, shadowOf(view(R.id.RadarBackground).getDrawable()).getCreatedFromResId());
        assertNotNull(view(R.id.RainRadarImage).getDrawable());
        String first = time().getText().toString();
        assertTrue(first, first.matches("\\d\\d:\\d\\d"));
        awaitText(first);
        assertFalse(frameTimes("/image/1.0/radarmapnl/png/").isEmpty());
        // Only rain frames are asked for, none from the snow map.
        assertTrue(frameTimes("snowmapnl").isEmpty());
    }

    @Test
    public void snowRadarLoopsFramesWithoutTheMap() throws Exception {
        MainScreenTest.preferences().edit().putBoolean("display_snowradar", true).commit();
        openRadar();
        // With display_snowradar on, the background holds a BitmapDrawable with no bitmap, so no
        // map lies under the frames.
        assertNull(((BitmapDrawable) view(R.id.RadarBackground).getDrawable()).getBitmap());
        assertNotNull(view(R.id.RainRadarImage).getDrawable());
        awaitText(time().getText().toString());
        assertFalse(frameTimes("/image/1.0/snowmapnl/png/").isEmpty());
        assertTrue(frameTimes("radarmapnl").isEmpty());
    }

    @Test
    public void aTapPausesTheLoopAndTheNextResumesIt() throws Exception {
        openRadar();
        View radar = (View) time().getParent();
        radar.performClick();
        String paused = time().getText().toString();
        // Real time passes for the loop to advance, and the always-true condition just runs
        // pending main-thread work; the label must still be unchanged.
        Thread.sleep(2500);
        Host.runUntil(() -> true);
        assertEquals(paused, time().getText().toString());
        radar.performClick();
        awaitText(paused);
    }

    @Test
    public void leavingTheTabStopsTheLoopAndTheRetrievalAndBlanksTheFrame() throws Exception {
        // 180 minutes makes the retrieval long enough to still be running when the tab is left.
        MainScreenTest.preferences().edit().putString("minute_selection", "180").commit();
        openRadar();
        // The views are held before leaving, so the checks below look at the very views the tab
        // used.
        ImageView frame = view(R.id.RainRadarImage);
        TextView time = time();
        MainScreenTest.selectTab(activity, 0);
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.TodayTomorrowButton) != null));
        assertNull(((BitmapDrawable) frame.getDrawable()).getBitmap());
        assertEquals("", time.getText().toString());
        // Two counts taken 1.5 s apart must match: no frame is asked for after leaving.
        Thread.sleep(1500);
        int asked = frameTimes("radarmapnl").size();
        Thread.sleep(1500);
        assertEquals(asked, frameTimes("radarmapnl").size());
        // Fewer than 19 frames, the count that 180 minutes in ten-minute steps with both ends
        // would reach (as 120 minutes gives 13), shows the retrieval was cut short.
        assertTrue(asked < 19);
    }

    /** Retrieves the rain radar as the tab does, once the tab's own retrieval has ended. */
    private List<String> retrieve(String minutes, boolean inMinutes, List<Bitmap> frames) throws Exception {
        MainScreenTest.preferences().edit().putString("minute_selection", minutes).putBoolean("display_in_minutes", inMinutes).commit();
        // On the first call the tab is opened and its own retrieval awaited (13 frames, progress
        // bar hidden), so those requests don't mix with the ones counted here; preferences are
        // written first so the tab reads them too.
        if (activity == null) {
            openRadar();
            assertTrue(Host.runUntil(() -> frameTimes("radarmapnl").size() == 13 && activity.findViewById(R.id.ProgressBar).getVisibility() != View.VISIBLE));
        }
        from = WeatherServer.requests().size();
        List<String> labels = new ArrayList<>();
        RetrieveRainImages retrieval = new RetrieveRainImages(activity, frames, labels);
        retrieval.start();
        // The retrieval is a thread; once it ends, the always-true condition runs the main-thread
        // work still queued, after which the progress bar must be INVISIBLE.
        assertTrue(Host.runUntil(() -> !retrieval.isAlive()));
        Host.runUntil(() -> true);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ProgressBar).getVisibility());
        return labels;
    }

    private static void assertSteps(List<String> times, String pattern, int minutes) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        for (int i = 1; i < times.size(); i++) {
            long step = format.parse(times.get(i)).getTime() - format.parse(times.get(i - 1)).getTime();
            // floorMod over a day lets a step cross midnight where times lack a date: HH:mm labels
            // 23:55 then 00:00 give -86,100,000 ms, which floorMod turns into 300,000, five
            // minutes.
            assertEquals(minutes * 60000L, Math.floorMod(step, 24 * 3600000L));
        }
    }

    @Test
    public void anHourTakesThirteenFramesInFiveMinuteStepsAndLongerTakesTenMinuteSteps() throws Exception {
        List<Bitmap> frames = new ArrayList<>();
        List<String> labels = retrieve("60", false, frames);
        assertEquals(13, frames.size());
        assertEquals(13, frameTimes("radarmapnl").size());
        // 60 minutes in five-minute steps: 12 steps, 13 frames, both ends counted.
        assertSteps(frameTimes("radarmapnl"), "yyyyMMddHHmm", 5);
        assertSteps(labels, "HH:mm", 5);

        // The same frames list is passed again and still holds 13 afterwards, so this retrieval
        // doesn't add to what the first left.
        labels = retrieve("120", false, frames);
        assertEquals(13, frames.size());
        assertEquals(13, labels.size());
        assertSteps(frameTimes("radarmapnl"), "yyyyMMddHHmm", 10);
        assertSteps(labels, "HH:mm", 10);
    }

    @Test
    public void minuteLabelsCountBackFromNow() throws Exception {
        List<String> labels = retrieve("60", true, new ArrayList<>());
        assertEquals(13, labels.size());
        // Labels count back as -h:mm: the oldest frame 65 to 69 minutes back, index 7 (35 minutes
        // later) within -0:30 to -0:49, the newest 5 to 9 minutes back.
        assertTrue(labels.get(0), labels.get(0).matches("-1:0[5-9]"));
        assertTrue(labels.get(7), labels.get(7).matches("-0:[34][0-9]"));
        assertTrue(labels.get(12), labels.get(12).matches("-0:0[5-9]"));
    }

    @Test
    public void aFrameTheServerCannotGiveIsNotAddedAndTheLoopGoesOn() throws Exception {
        // This first call opens the tab and waits out its retrieval while the server still
        // answers.
        retrieve("60", false, new ArrayList<>());
        List<Bitmap> frames = new ArrayList<>();
        WeatherServer.setDown(true);
        try {
            retrieve("60", false, frames);
        } finally {
            // Brought back up in finally so a failed assertion doesn't leave the server down for
            // later tests.
            WeatherServer.setDown(false);
        }
        assertEquals(0, frames.size());
        // No frame is kept, yet all 13 were still asked for: a failed frame doesn't end the
        // retrieval.
        assertEquals(13, frameTimes("radarmapnl").size());
    }

    @Test
    public void framesAfterMidnightCarryTheNewDate() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone in which it is now 01:30: the radar time is an hour back, so the frames run from
        // 23:25 to 00:25.
        int offset = Math.floorMod(90 - (int) (System.currentTimeMillis() / 60000 % 1440) + 720, 1440) - 720;
        // offset lies in -720..719 minutes and puts local time at 01:30. Example: at 10:00 UTC the
        // minute of day is 600; 90 - 600 + 720 = 210, floorMod keeps 210, minus 720 gives -510, so
        // GMT-08:30, and 10:00 - 8:30 = 01:30.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        try {
            retrieve("60", false, new ArrayList<>());
            List<String> times = frameTimes("radarmapnl");
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
            // Parsed with their dates, the first (23:25) and last (00:25) frames lie 60 minutes
            // apart only if the later frames carry the next day; left on the old day the
            // difference would be -23 hours.
            assertEquals(60 * 60000L, format.parse(times.get(12)).getTime() - format.parse(times.get(0)).getTime());
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
