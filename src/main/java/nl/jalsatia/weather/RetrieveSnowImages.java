/*
 * Downloads a series of past snow-radar frames on a background thread, crops each one and fills
 * two caller-owned lists in step: bitmaps, and time labels that match them. run shows the progress
 * bar through the UI thread and rounds two calendars down to five minutes. It then moves both
 * calendars back over the chosen window and walks forward one interval per loaded frame.
 * stopRetrieving ends the loop from another thread through a volatile flag.
 */
package nl.jalsatia.weather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import nl.jalsatia.weather.library.R;

public class RetrieveSnowImages extends Thread {

    private List<Bitmap> snowRadarBitmapList;
    private List<String> snowRadarTimeList;
    private Context context;

    /**
     * Written by stopRetrieving from another thread and read by the loop in run; run resets it to
     * false when it starts, so a stop requested before that point has no effect.
     */
    private volatile boolean stop = false;

    protected float latitude = 54.09f;
    protected float longitude = 1.80f;
    protected float endLatitude = 50.05f;
    protected float endLongitude = 8.10f;

    /**
     * run clears and fills both caller-owned lists on this thread; context must be an Activity,
     * since run casts it to reach the progress bar, the display and the UI thread.
     */
    public RetrieveSnowImages(Context context, List<Bitmap> snowRadarBitmapList, List<String> snowRadarTimeList) {
        this.context = context;
        this.snowRadarBitmapList = snowRadarBitmapList;
        this.snowRadarTimeList = snowRadarTimeList;
    }

    /**
     * The flag is checked only before each frame, so a download already under way finishes first.
     */
    public void stopRetrieving() {
        stop = true;
    }

    /**
     * Address of the frame at the given radar time, yyyyMMddHHmm.
     */
    protected String frameUrl(String time) {
        return "https://api.buienradar.nl/image/1.0/snowmapnl/png/?w=550&h=512&nt=1&t=" + time;
    }

    @Override
    public void run() {
        try {
            final ProgressBar progressBar = ((Activity) context).findViewById(R.id.ProgressBar);
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            stop = false;
            SimpleDateFormat formatShort = new SimpleDateFormat("HH:mm");

            Calendar calendarRadar = Calendar.getInstance();
            Calendar calendar = Calendar.getInstance();

            // calendarRadar is kept one hour behind the device clock, or two hours while the
            // default zone is in daylight saving time; frame addresses use it, while labels use
            // the unshifted calendar.
            if (TimeZone.getDefault().inDaylightTime(new Date())) {
                calendarRadar.add(Calendar.HOUR_OF_DAY, -2);
            } else {
                calendarRadar.add(Calendar.HOUR_OF_DAY, -1);
            }

            // The window length comes from a string preference, default "60"; above 60 minutes the
            // frames are ten minutes apart instead of five. So 60 gives 12 steps of 5, 120 gives
            // 12 steps of 10, and 90 gives 9 steps of 10.
            int mins = Integer.parseInt(preferences.getString("minute_selection", "60"));
            int minPerLoop = 5;
            if (mins > 60) minPerLoop = 10;
            int loops = mins / minPerLoop;

            // Round down to a multiple of five minutes, e.g. 14:37 becomes 14:35.
            int calMins = calendarRadar.get(Calendar.MINUTE) % 5;
            calendarRadar.add(Calendar.MINUTE, -calMins);

            int clCalMins = calendar.get(Calendar.MINUTE) % 5;
            calendar.add(Calendar.MINUTE, -clCalMins);

            Calendar calendarNow = Calendar.getInstance();
            boolean showMin = preferences.getBoolean("display_in_minutes", false);

            snowRadarBitmapList.clear();
            snowRadarTimeList.clear();

            // Move both calendars back by loops + 1 intervals; with 60 minutes that is 13 × 5 =
            // 65, so from 14:35 the first frame is 13:30 and, if every frame loads, the last is
            // 14:30.
            calMins = (loops + 1) * -1 * minPerLoop;
            calendarRadar.add(Calendar.MINUTE, calMins);
            calendar.add(Calendar.MINUTE, calMins);

            // Starting at -1 and incrementing first gives loops + 1 passes; a frame that fails to
            // download or decode still uses up a pass, and its time is tried again on the next
            // one.
            int index = -1;

            while (index < loops && !stop) {
                index++;
                // Calendar.MONTH is zero-based, hence the + 1; each part is padded to two digits
                // so the time reads yyyyMMddHHmm, e.g. month 3 becomes "03".
                String month = (calendarRadar.get(Calendar.MONTH) + 1) + "";
                if (month.length() == 1) {
                    month = '0' + month;
                }
                String day = calendarRadar.get(Calendar.DAY_OF_MONTH) + "";
                if (day.length() == 1) {
                    day = '0' + day;
                }
                String min = calendarRadar.get(Calendar.MINUTE) + "";
                if (min.length() == 1) {
                    min = '0' + min;
                }
                String hour = calendarRadar.get(Calendar.HOUR_OF_DAY) + "";
                if (hour.length() == 1) {
                    hour = '0' + hour;
                }

                // An IOException from building or opening this URL is not caught inside the loop;
                // it ends run at the outer catch, and the frames added so far are kept.
                URLConnection conn = new URL(frameUrl(calendarRadar.get(Calendar.YEAR) + month + day + hour + min)).openConnection();
                InputStream is;
                try {
                    conn.connect();
                    is = conn.getInputStream();
                } catch (IOException e) {
                    // The server has no such frame or can't be reached: it is not added, and the
                    // loop goes on.
                    continue;
                }

                Bitmap bm;
                // decodeStream returns null for data it cannot decode, which the check below
                // treats like a frame that is too small; the stream is closed either way.
                try {
                    bm = BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }

                // The minimums fit both crop rectangles: the largest bottom is 61 + 391 = 452 and
                // the largest right edge is 115 + 320 = 435, against 145 + 282 = 427 for the
                // default crop.
                if (bm != null && bm.getHeight() >= 452 && bm.getWidth() >= 435) {

                    int top = 61;
                    int bottom = top + 389;
                    int left = 145;
                    int width = 282;

                    Display display = ((Activity) context).getWindowManager().getDefaultDisplay();

                    // A display 480 pixels high gets a wider crop that is two pixels taller: 320 ×
                    // 391 from x 115 instead of 282 × 389 from x 145.
                    if (display.getHeight() == 480) {
                        left = 115;
                        width = 320;
                        bottom = top + 391;
                    }

                    Bitmap croppedBm = Bitmap.createBitmap(bm, left, top, width, (bottom - top));
                    bm.recycle();
                    bm = croppedBm;

                    // The bitmap and its label are added in the same pass, so equal indices in the
                    // two lists belong together.
                    snowRadarBitmapList.add(bm);

                    if (showMin) {
                        // Relative labels use d, the whole minutes between calendar and the
                        // unrounded current time, written as -H:MM: d = 7 gives "-0:07", 42 gives
                        // "-0:42", 65 gives "-1:05" and 75 gives "-1:15".
                        if (Math.abs(calendar.getTimeInMillis() - calendarNow.getTimeInMillis()) / 1000 / 60 < 10) {
                            snowRadarTimeList.add("-0:0" + Math.abs(calendar.getTimeInMillis() - calendarNow.getTimeInMillis()) / 1000 / 60);
                        } else if (Math.abs(calendar.getTimeInMillis() - calendarNow.getTimeInMillis()) / 1000 / 60 < 60) {
                            snowRadarTimeList.add("-0:" + Math.abs(calendar.getTimeInMillis() - calendarNow.getTimeInMillis()) / 1000 / 60);
                        } else if (Math.abs(calendar.getTimeInMillis() - calendarNow.getTimeInMillis()) / 1000 / 60 - (Math.abs(calendar.getTimeInMillis() - calendarNow.getTimeInMillis()) / 1000 / 60 / 60 * 60) < 10) {
                            snowRadarTimeList.add("-" + Math.abs(calendar.getTimeInMillis() - calendarNow.getTimeInMillis()) / 1000 / 60 / 60 + ":0" + ((Math.abs(calendar.getTimeInMillis() - calendarNow.getTimeInMillis()) / 1000 / 60) - (Math.abs(calendar.getTimeInMillis() - calendarNow.getTimeInMillis()) / 1000 / 60 / 60 * 60)));
                        } else {
                            snowRadarTimeList.add("-" + Math.abs(calendar.getTimeInMillis() - calendarNow.getTimeInMillis()) / 1000 / 60 / 60 + ":" + ((Math.abs(calendar.getTimeInMillis() - calendarNow.getTimeInMillis()) / 1000 / 60) - (Math.abs(calendar.getTimeInMillis() - calendarNow.getTimeInMillis()) / 1000 / 60 / 60 * 60)));
                        }
                    } else {
                        snowRadarTimeList.add(formatShort.format(calendar.getTime()));
                    }

                    // Only move on to the next frame time once this one has been loaded
                    calendarRadar.add(Calendar.MINUTE, minPerLoop);
                    calendar.add(Calendar.MINUTE, minPerLoop);
                }
            }

            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });

        } catch (IOException e) {
            // OutOfMemoryError can arise while bitmaps are allocated; either error ends run
            // without reaching the step that hides the progress bar.
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}
