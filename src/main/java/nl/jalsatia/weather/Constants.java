/*
 * Holds the preference key under which the ad unit id is stored.
 */
package nl.jalsatia.weather;

public class Constants {

    public static final String SETTING_AD_UNIT_ID = "AdUnitId";
}
