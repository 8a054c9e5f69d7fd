// The host's widget service, as Android's: an update for a widget provider reaches each of the
// provider's widgets, on the home screen's main thread. Robolectric's AppWidgetManager drops such
// an update; robolectric.properties names this shadow.
package nl.jalsatia.weather;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        int[] widgetIds = getAppWidgetIds(provider);
        new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(widgetIds, views));
    }
}
