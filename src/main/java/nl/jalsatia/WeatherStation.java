/*
 * Plain holder for one weather station: its id, name, position, update time, measured values and
 * two icon resource ids. All setters store values unchanged, except setName, which strips a
 * leading "Meetstation " prefix. Temperature starts as NaN, so a station that never got a reading
 * can be told apart from one reporting zero degrees. WeatherStationFactory may later overwrite the
 * icon ids with those of a nearby station.
 */
package nl.jalsatia;

import java.util.Calendar;

public class WeatherStation {

	private String id;
	private String name;
	private float latitude;
	private float longitude;
	/**
	 * Stored and returned as the same Calendar reference, so a caller changing the returned object
	 * changes this station's time too.
	 */
	private Calendar updated;
    /**
     * Resource ids of the large and small icon, compared by WeatherStationFactory against a sun
     * drawable.
     */
    private int iconSrcId;
    private int iconSmallSrcId;
    
    private int humidity;
    /**
     * Check with Float.isNaN, since NaN never equals itself, so temperature == Float.NaN is always
     * false.
     */
    private float temperature = Float.NaN;
    private float windspeedMS;
    private int windspeedBF;
    private float winddirectionDegrees;
    private String winddirection;
    private float pressure;
    private float sight;
    private float windGustMS;
    private float rain;
    
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
        // Removes the 12-character prefix when present, e.g. "Meetstation Foo" becomes "Foo"; null
        // and names without the prefix are stored as given.
        this.name = name!=null && name.startsWith("Meetstation ") ? name.substring(12) : name;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public Calendar getUpdated() {
		return updated;
	}

	public void setUpdated(Calendar updated) {
		this.updated = updated;
	}

	public int getHumidity() {
		return humidity;
	}

	public void setHumidity(int humidity) {
		this.humidity = humidity;
	}

	public float getTemperature() {
		return temperature;
	}

	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}

	public float getWindspeedMS() {
		return windspeedMS;
	}

	public void setWindspeedMS(float windspeedMS) {
		this.windspeedMS = windspeedMS;
	}

	public int getWindspeedBF() {
		return windspeedBF;
	}

	public void setWindspeedBF(int windspeedBF) {
		this.windspeedBF = windspeedBF;
	}

	public float getWinddirectionDegrees() {
		return winddirectionDegrees;
	}

	public void setWinddirectionDegrees(float winddirectionDegrees) {
		this.winddirectionDegrees = winddirectionDegrees;
	}

	public String getWinddirection() {
		return winddirection;
	}

	public void setWinddirection(String winddirection) {
		this.winddirection = winddirection;
	}

	public float getPressure() {
		return pressure;
	}

	public void setPressure(float pressure) {
		this.pressure = pressure;
	}

	public float getSight() {
		return sight;
	}

	public void setSight(float sight) {
		this.sight = sight;
	}

	public float getWindGustMS() {
		return windGustMS;
	}

	public void setWindGustMS(float windGustMS) {
		this.windGustMS = windGustMS;
	}

	public float getRain() {
		return rain;
	}

	public void setRain(float rain) {
		this.rain = rain;
	}

    public void setIconSrcId(int iconSrcId) {
        this.iconSrcId = iconSrcId;
    }

    public void setIconSmallSrcId(int iconSmallSrcId) {
        this.iconSmallSrcId = iconSmallSrcId;
    }
    
    public int getIconSrcId() {
        return iconSrcId;
    }

    public int getIconSmallSrcId() {
        return iconSmallSrcId;
    }
}
