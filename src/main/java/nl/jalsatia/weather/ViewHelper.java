package nl.jalsatia.weather;

import android.content.Context;

/**
 * Helpers for sizing views.
 */
public class ViewHelper {

    /**
     * Converts density-independent pixels to pixels by the display's density, rounded.
     */
    public static int scaleDPtoPixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
