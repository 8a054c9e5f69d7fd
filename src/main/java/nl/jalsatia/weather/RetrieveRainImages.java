package nl.jalsatia.weather;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

/**
 * Downloads a series of rain radar frames of the Netherlands, to lie over the kaart background, the
 * same way RetrieveSnowImages does for snow.
 */
public class RetrieveRainImages extends RetrieveSnowImages {

    public RetrieveRainImages(Context context, List<Bitmap> rainRadarBitmapList, List<String> rainRadarTimeList) {
        super(context, rainRadarBitmapList, rainRadarTimeList);
    }

    @Override
    protected String frameUrl(String time) {
        return "https://api.buienradar.nl/image/1.0/radarmapnl/png/?w=550&h=512&nt=1&t=" + time
                + "&lat1=" + latitude + "&lon1=" + longitude + "&lat2=" + endLatitude + "&lon2=" + endLongitude;
    }
}
