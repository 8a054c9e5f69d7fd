/*
 * Loads WidgetUpdateService as the update service class used by the inherited widget code.
 */
package nl.jalsatia.weather;

public class WeatherWidget  extends WeatherWidgetBase {

    static {
        widgetUpdateServiceClass = WidgetUpdateService.class;
    }
}
