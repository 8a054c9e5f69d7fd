// The host's part, which Android does on a device and Robolectric's host here: starts the app's
// screens as the launcher does, runs the main looper, runs the services that the app starts and
// places the home-screen widget. Start and the tests run the app through it.
package nl.jalsatia.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.jalsatia.weather.library.R;
import nl.jalsatia.weather.stubs.WeatherServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

public final class Host {

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the weather-server replacement and the app as the launcher does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        WeatherServer.start();
        Intent launch = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
        return start(launch);
    }

    /** Starts the activity that an intent names, as Android does. */
    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        ActivityInfo info = application().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        Class<? extends Activity> activity = Class.forName(info.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Runs the main looper, and lets time pass, until the condition holds or 20 seconds have passed. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Runs each service that the app has started, as Android does, until it stops itself. */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(application()).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
            runUntil(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    /** Delivers each broadcast sent to a receiver that the manifest declares, as Android does, and runs the services that they start. */
    public static void deliverBroadcasts() throws Exception {
        List<Intent> broadcasts = new ArrayList<>(shadowOf(application()).getBroadcastIntents());
        shadowOf(application()).clearBroadcastIntents();
        for (Intent intent : broadcasts) {
            ActivityInfo info = application().getPackageManager().getReceiverInfo(intent.getComponent(), 0);
            Class.forName(info.name).asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance()
                    .onReceive(application(), intent);
        }
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Places the home-screen widget as a home screen does, and runs the update that it starts. */
    public static View placeWidget() throws Exception {
        WeatherServer.start();
        ShadowAppWidgetManager appWidgetManager = shadowOf(AppWidgetManager.getInstance(application()));
        int widgetId = appWidgetManager.createWidget(WeatherWidget.class, R.layout.widget);
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        return appWidgetManager.getViewFor(widgetId);
    }
}
