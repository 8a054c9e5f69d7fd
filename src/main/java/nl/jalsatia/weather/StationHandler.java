/*
 * Parses station weather XML with SAX into a list of WeatherStation objects. startElement opens a
 * station on weerstation, picks its icons from the first letter of the ID attribute of
 * icoonactueel, and clears the text buffer; characters appends to that buffer. endElement copies
 * the buffered text into the field of the open station named by the element and, at the station's
 * closing tag, keeps the station if it has a temperature. Elements are matched on localName, which
 * SAX leaves empty unless namespace processing is on. getWeatherStations gives the result.
 */
package nl.jalsatia.weather;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nl.jalsatia.WeatherStation;
import nl.jalsatia.weather.library.R;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StationHandler extends DefaultHandler {
	
    /**
     * Grows as each station closes; getWeatherStations hands out this same list, not a copy.
     */
    private ArrayList<WeatherStation> weatherStations;
    /**
     * Non-null only between a weerstation start tag and its end tag; endElement ignores every
     * element while it is null.
     */
    private WeatherStation currentStation;
    /**
     * Holds the characters seen since the last start tag, so at a leaf element's end tag it holds
     * that element's text.
     */
    private StringBuilder text;
    
    public StationHandler() {
    	
        this.text = new StringBuilder();
    	this.weatherStations = new ArrayList<>();
    	this.currentStation = null;
    }
    
    /**
     * Call after parsing returns; before that the list holds only the stations closed so far.
     */
    public ArrayList<WeatherStation> getWeatherStations() {
        return this.weatherStations;
    }
    
    @Override
    public void startElement(String uri, String localName, String name,
    		Attributes attributes) throws SAXException {
    	
    	// New station
    	if(localName.equals("weerstation")) {
    		
    		// A weerstation start tag that comes before the previous station closes replaces the
    		// open station, which is then lost.
    		this.currentStation = new WeatherStation();
    		
    	// Station icon
    	} else if(this.currentStation != null && localName.equals("icoonactueel")) {
    		
    		// Default to sun
			currentStation.setIconSrcId(R.drawable.widget_sun);
			currentStation.setIconSmallSrcId(R.drawable.widget_sun);
			
			// Each test checks only the first letter and no two tests share a letter, so at most
			// one branch applies; letters not listed, such as c or m, keep the sun default. Some
			// letters share an icon: b and o, d and p, f and q.
			if(attributes.getValue("ID").startsWith("a")) {
	    		
				// Zonnig
				this.currentStation.setIconSrcId(R.drawable.widget_sun);
				this.currentStation.setIconSmallSrcId(R.drawable.widget_sun);
	    	}

    		if(attributes.getValue("ID").startsWith("b")) {
	    		
				// Half bewolkt
    			this.currentStation.setIconSrcId(R.drawable.widget_sun_cloud);
    			this.currentStation.setIconSmallSrcId(R.drawable.widget_sun_cloud);
	    	}

    		if(attributes.getValue("ID").startsWith("d")) {
	    		
				// Bewolkt
    			this.currentStation.setIconSrcId(R.drawable.widget_cloud);
    			this.currentStation.setIconSmallSrcId(R.drawable.widget_cloud);
	    	}

    		if(attributes.getValue("ID").startsWith("e")) {
	    		
				// Mist
    			this.currentStation.setIconSrcId(R.drawable.widget_mist);
    			this.currentStation.setIconSmallSrcId(R.drawable.widget_mist);
	    	}

    		if(attributes.getValue("ID").startsWith("f")) {
	    		
				// lichte regen
    			this.currentStation.setIconSrcId(R.drawable.widget_cloud_rain_light);
    			this.currentStation.setIconSmallSrcId(R.drawable.widget_cloud_rain_light);
	    	}

    		if(attributes.getValue("ID").startsWith("g")) {
	    		
				// Bliksem
    			this.currentStation.setIconSrcId(R.drawable.widget_lightning);
    			this.currentStation.setIconSmallSrcId(R.drawable.widget_lightning);
	    	}

    		if(attributes.getValue("ID").startsWith("h")) {
	    		
				// Lichte regen en lichte sneeuw
    			this.currentStation.setIconSrcId(R.drawable.widget_cloud_snow_rain);
    			this.currentStation.setIconSmallSrcId(R.drawable.widget_cloud_snow_rain);
	    	}

    		if(attributes.getValue("ID").startsWith("l")) {

				// Regen
    			this.currentStation.setIconSrcId(R.drawable.widget_cloud_rain);
    			this.currentStation.setIconSmallSrcId(R.drawable.widget_cloud_rain);
	    	}

    		if(attributes.getValue("ID").startsWith("o")) {
	    		
				// Zonnig (met mogelijk schapenkopjes)
    			this.currentStation.setIconSrcId(R.drawable.widget_sun_cloud);
    			this.currentStation.setIconSmallSrcId(R.drawable.widget_sun_cloud);
	    	}

    		if(attributes.getValue("ID").startsWith("p")) {
	    		
				// Bewolkt
    			this.currentStation.setIconSrcId(R.drawable.widget_cloud);
    			this.currentStation.setIconSmallSrcId(R.drawable.widget_cloud);
	    	}

    		if(attributes.getValue("ID").startsWith("q")) {
	    		
				// Regen
    			this.currentStation.setIconSrcId(R.drawable.widget_cloud_rain_light);
    			this.currentStation.setIconSmallSrcId(R.drawable.widget_cloud_rain_light);
	    	}

    		if(attributes.getValue("ID").startsWith("t")) {
	    		
				// Sneeuw
    			this.currentStation.setIconSrcId(R.drawable.widget_cloud_snow);
    			this.currentStation.setIconSmallSrcId(R.drawable.widget_cloud_snow);
	    	}
    	}
    	// Cleared at every start tag, so text that a parent element holds before a child does not
    	// mix into the child's value.
    	this.text.setLength(0);

    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // A text of "-" marks a missing value, and the field keeps what it had; a station's closing
        // tag is read whatever text came before it. Elements outside a station are ignored.
        if (this.currentStation != null && (localName.equals("weerstation") || !this.text.toString().equals("-"))) {
        	
        	try {
	            if (localName.equals("weerstation")) {
	            	
	            	// Only return stations with a temperature
	            	if(!Float.isNaN(this.currentStation.getTemperature())) {
	            		this.weatherStations.add(this.currentStation);
	            	}
	            	// Once the station is cleared, every element up to the next weerstation is
	            	// ignored.
	            	this.currentStation = null;
	
	            } else if (localName.equals("stationcode")) {
	            	this.currentStation.setId(this.text.toString());
	            	
	            } else if (localName.equals("stationnaam")) {
	            	this.currentStation.setName(this.text.toString());
	
	            } else if (localName.equals("lat")) {
	            	this.currentStation.setLatitude(Float.parseFloat(this.text.toString()));
	
	            } else if (localName.equals("lon")) {
	            	this.currentStation.setLongitude(Float.parseFloat(this.text.toString()));
	
	            } else if (localName.equals("datum")) {
	            	// Calendar.getInstance starts at the current time, so a datum that fails to
	            	// parse as month-first MM-dd-yyyy HH:mm:ss leaves the station updated at the
	            	// time of parsing.
	            	Calendar timestamp = Calendar.getInstance();
	            	
	            	SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
	            	try {
	            		Date date = sdf.parse(this.text.toString());
	            		timestamp.setTime(date);
	            	} catch (Exception ex) {
	            		ex.printStackTrace();
	            	}
	            	this.currentStation.setUpdated(timestamp);
	
	            } else if (localName.equals("luchtvochtigheid")) {
	            	// parseInt rejects decimals, so "85.5" throws, just as Float.parseFloat throws
	            	// on a comma decimal such as "12,3"; the catch below then skips only this
	            	// field.
	            	this.currentStation.setHumidity(Integer.parseInt(this.text.toString()));
	
	            } else if (localName.equals("temperatuurGC")) {
	            	this.currentStation.setTemperature(Float.parseFloat(this.text.toString()));
	
	            } else if (localName.equals("windsnelheidMS")) {
	            	this.currentStation.setWindspeedMS(Float.parseFloat(this.text.toString()));
	
	            } else if (localName.equals("windsnelheidBF")) {
	            	this.currentStation.setWindspeedBF(Integer.parseInt(this.text.toString()));
	
	            } else if (localName.equals("windrichtingGR")) {
	            	this.currentStation.setWinddirectionDegrees(Float.parseFloat(this.text.toString()));
	
	            } else if (localName.equals("windrichting")) {
	            	this.currentStation.setWinddirection(this.text.toString());
	
	            } else if (localName.equals("luchtdruk")) {
	            	this.currentStation.setPressure(Float.parseFloat(this.text.toString()));
	
	            } else if (localName.equals("zichtmeters")) {
	            	this.currentStation.setSight(Float.parseFloat(this.text.toString()));
	
	            } else if (localName.equals("windstotenMS")) {
	            	this.currentStation.setWindGustMS(Float.parseFloat(this.text.toString()));
	
	            } else if (localName.equals("regenMMPU")) {
	            	this.currentStation.setRain(Float.parseFloat(this.text.toString()));
	            }
        	
        	} catch (NumberFormatException e) {
        		// A bad number leaves that one field unset, and parsing carries on with the next
        		// element.
        		e.printStackTrace();
        	}
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
    	// A parser may deliver one text node over several calls, hence appending rather than
    	// replacing.
    	this.text.append(ch,start,length);
    }

}
