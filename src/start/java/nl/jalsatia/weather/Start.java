// The start: Robolectric hosts the app here. Starts the weather-server replacement, launches the
// app as Android's launcher does, runs the main looper until the first tab's content has arrived
// and prints what the screen shows; then places the home-screen widget and prints it.
// Run it with: mvn -q test -Dtest=Start
package nl.jalsatia.weather;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import nl.jalsatia.weather.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = Host.launch().get();
        ImageView chart = activity.findViewById(R.id.WeatherChartImage);
        Host.runUntil(() -> chart.getDrawable() != null);

        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            tabs.append(i == actionBar.getSelectedNavigationIndex() ? " [" : " ").append(actionBar.getTabAt(i).getText())
                    .append(i == actionBar.getSelectedNavigationIndex() ? "]" : "");
        }
        System.out.println(activity.getTitle() + "\nTabs:" + tabs);
        print(activity.findViewById(android.R.id.content), "");

        // The user allows the location when placing the widget; this host has no fix.
        shadowOf(Host.application()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        System.out.println("Widget:");
        print(Host.placeWidget(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable image = ((ImageView) view).getDrawable();
            System.out.println(indent + id + ": image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
