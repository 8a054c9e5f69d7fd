package nl.jalsatia.weather;

/** Widget update service of this app: binds the main activity and the widget class.
 */
public final class WidgetUpdateService extends WidgetUpdateServiceBase
{

    static {
        // Set when this class loads, before onHandleIntent reads them; both fields are statics
        // shared with the base.
        mainActivityClass = MainActivity.class;
        weatherWidgetClass = WeatherWidget.class;
    }
}
