package nl.jalsatia.weather;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home-screen widget: each update, and each press of its Refresh button, starts the update service
 * that a subclass names.
 */
public class WeatherWidgetBase extends AppWidgetProvider {

    protected static Class widgetUpdateServiceClass;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The Refresh button's broadcast carries no action.
        if (intent.getAction() == null) {
            context.startService(new Intent(context, widgetUpdateServiceClass));
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.startService(new Intent(context, widgetUpdateServiceClass));
    }
}
