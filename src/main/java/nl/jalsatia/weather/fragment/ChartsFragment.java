/*
 * Shows one of three weather map images (temperature, sight or wind), with an optional banner ad
 * below it. Button clicks and each onResume both go through updateCurrentWeatherButtons, which
 * marks the chosen button and remembers it. They then call setCurrentWeatherChartImage, which
 * downloads, crops and scales the image on a background thread and posts it to the image view. The
 * display_snow preference, read in onResume, swaps the sight button's icons and makes that button
 * load a daily snow map named by the current date. The ad bar is built only when an ad unit id is
 * stored in the default shared preferences.
 */
package nl.jalsatia.weather.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import nl.jalsatia.weather.Constants;
import nl.jalsatia.weather.ViewHelper;
import nl.jalsatia.weather.library.R;

public class ChartsFragment extends FragmentBase implements View.OnClickListener {

	/**
	 * Read from the display_snow preference on every onResume; until then it is false, so the
	 * sight button loads the sight map.
	 */
	private boolean displaySnow = false;
	/**
	 * Icons for the sight button in its plain and selected states. onResume replaces both with the
	 * snow icons when displaySnow is set, and updateCurrentWeatherButtons reads them, so they must
	 * be set before it runs.
	 */
	private int sightButtonResource = R.drawable.ic_button_sight;
	private int sightSelectedButtonResource = R.drawable.ic_button_sight_selected;
	/**
	 * Id of the button whose chart is shown, starting with temperature; it stays set while this
	 * instance lives, so onResume reloads the same chart after the view is recreated.
	 */
	private int currentWeatherChartButton = R.id.TemperatureButton;
	private AdView adView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_charts, container, false);

		// Set the listeners
		(view.findViewById(R.id.TemperatureButton)).setOnClickListener(this);
		(view.findViewById(R.id.SightButton)).setOnClickListener(this);
		(view.findViewById(R.id.WindButton)).setOnClickListener(this);

		// Load ads.
		String adUnitId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(Constants.SETTING_AD_UNIT_ID, null);
		// With no stored ad unit id, no ad view is created, adView stays null and the layout
		// margins from the XML are left unchanged.
		if (adUnitId != null) {

			// Space reserved for the ad bar, 50dp twice.
			int adWidth = ViewHelper.scaleDPtoPixel(requireActivity(),50);
			int adHeight = ViewHelper.scaleDPtoPixel(getActivity(),50);

			adView = new AdView(getActivity());
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(adUnitId);
			Log.d("Ads", "adUnitId: " + adUnitId);

			adView.setAdListener(new AdListener(){
				@Override
				public void onAdFailedToLoad(LoadAdError error) {
					Log.d("AdMob", "Ad failed to load: " + error.getMessage());
				}
			});

			LinearLayout adBar = view.findViewById(R.id.AdBar);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) adBar.getLayoutParams();
			// The ad bar is pulled up by the sum of both 50dp values, and the chart layout gets
			// the same bottom margin, so the banner sits over space kept free below the chart;
			// where 50dp is 100 pixels, that is -200 and 200.
			lp.topMargin = -adWidth-adHeight;
			adBar.addView(adView);

			RelativeLayout chartLayout = view.findViewById(R.id.ChartLayout);
			lp = (LinearLayout.LayoutParams) chartLayout.getLayoutParams();
			lp.bottomMargin = adWidth+adHeight;

			LinearLayout buttonBar = view.findViewById(R.id.ButtonBar);
			lp = (LinearLayout.LayoutParams) buttonBar.getLayoutParams();
			lp.topMargin = 0;

			List<String> testDeviceIds = new ArrayList<>();
			testDeviceIds.add("YOUR_TEST_DEVICE_ID");
			// The request configuration is set globally before the load below, so it applies to
			// this ad request.
			MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build());
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

		}

		return view;
	}

	@Override
	public void onDestroyView() {
		// adView exists only when onCreateView found an ad unit id; it is destroyed before the
		// view goes so it does not outlive its layout.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Temperature is the default chart, kept when the stored button is temperature or matches
		// none of the three.
		String chartUrl = "https://cdn.knmi.nl/knmi/map/page/weer/actueel-weer/temperatuur.png";

		// Setup the snow usage.
		displaySnow = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("display_snow", false);
		if (displaySnow) {
			sightButtonResource = R.drawable.ic_button_snow;
			sightSelectedButtonResource = R.drawable.ic_button_snow_selected;
		} else {
			sightButtonResource = R.drawable.ic_button_sight;
			sightSelectedButtonResource = R.drawable.ic_button_sight_selected;
		}
		((ImageButton) getView().findViewById(R.id.SightButton)).setImageResource(sightButtonResource);

		// The stored button picks the URL. The sight button's selected icon is set here and again
		// by updateCurrentWeatherButtons, which reads the icon fields chosen above.
		if (currentWeatherChartButton != R.id.TemperatureButton) {
			if (currentWeatherChartButton == R.id.SightButton) {
				if (displaySnow) {
					Calendar today = Calendar.getInstance();
					// The snow map file name carries the current day as yyyyMMdd in the default
					// time zone, so a different file is requested each day.
					String datestring = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(today.getTime());
					chartUrl = "https://cdn.knmi.nl/knmi/map/page/klimatologie/geografische-overzichten/sx/sx" + datestring + ".png";
				} else {
					chartUrl = "https://cdn.knmi.nl/knmi/map/page/weer/actueel-weer/zicht.png";
				}
				((ImageButton) getView().findViewById(R.id.SightButton)).setImageResource(sightSelectedButtonResource);
			} else if (currentWeatherChartButton == R.id.WindButton) {
				chartUrl = "https://cdn.knmi.nl/knmi/map/page/weer/actueel-weer/windkracht.png";
			}
		}
		updateCurrentWeatherButtons(currentWeatherChartButton);
		setCurrentWeatherChartImage(chartUrl, R.id.CurrentWeatherImage);
	}

	@Override
	public void onClick(View v) {

		// Each button is recorded as current before its chart loads, so a later onResume reloads
		// the same chart.
		if (v.getId() == R.id.TemperatureButton) {
			updateCurrentWeatherButtons(R.id.TemperatureButton);
			String chartUrl = "https://cdn.knmi.nl/knmi/map/page/weer/actueel-weer/temperatuur.png";
			setCurrentWeatherChartImage(chartUrl, R.id.CurrentWeatherImage);
		} else if (v.getId() == R.id.SightButton) {

			updateCurrentWeatherButtons(R.id.SightButton);

			String chartUrl;

			// Uses displaySnow as read on the last onResume, not the preference's value at click
			// time.
			if (displaySnow) {
				Calendar today = Calendar.getInstance();

				String datestring = new SimpleDateFormat( "yyyyMMdd", Locale.getDefault()).format(today.getTime());
				chartUrl = "https://cdn.knmi.nl/knmi/map/page/klimatologie/geografische-overzichten/sx/sx"+datestring+".png";
			}
			else {
				chartUrl = "https://cdn.knmi.nl/knmi/map/page/weer/actueel-weer/zicht.png";
			}
			setCurrentWeatherChartImage(chartUrl, R.id.CurrentWeatherImage);

		} else if (v.getId() == R.id.WindButton) {
			updateCurrentWeatherButtons(R.id.WindButton);
			String chartUrl = "https://cdn.knmi.nl/knmi/map/page/weer/actueel-weer/windkracht.png";
			setCurrentWeatherChartImage(chartUrl, R.id.CurrentWeatherImage);
		}
	}

	/**
	 * Resets all three buttons to their plain icons, then marks the one with the given id; an id
	 * that matches none leaves all three plain but is still stored.
	 */
	private void updateCurrentWeatherButtons(int id) {

		currentWeatherChartButton = id;
		((ImageButton) getView().findViewById(R.id.TemperatureButton)).setImageResource(R.drawable.ic_button_temp);
		((ImageButton) getView().findViewById(R.id.SightButton)).setImageResource(sightButtonResource);
		((ImageButton) getView().findViewById(R.id.WindButton)).setImageResource(R.drawable.ic_button_wind);

		if (id == R.id.TemperatureButton) {
			((ImageButton) getView().findViewById(R.id.TemperatureButton)).setImageResource(R.drawable.ic_button_temp_selected);
		} else if (id == R.id.SightButton) {
			((ImageButton) getView().findViewById(R.id.SightButton)).setImageResource(sightSelectedButtonResource);
		} else if (id == R.id.WindButton) {
			((ImageButton) getView().findViewById(R.id.WindButton)).setImageResource(R.drawable.ic_button_wind_selected);
		}
	}

	/**
	 * Loads the chart image from the url into the image view with the given id.
	 *
	 * @param imageUrl url of the chart image
	 * @param id id of the image view
	 */
	private void setCurrentWeatherChartImage(final String imageUrl, final int id) {

		// The progress bar is shown before the thread starts, and the finally block hides it
		// whatever the outcome.
		final ProgressBar progressBar = getView().findViewById(R.id.CurrentWeatherProgressBar);
		progressBar.setVisibility(View.VISIBLE);

		// The download and decoding run off the main thread, because Android rejects network
		// access on the UI thread. Its outcome is posted to the progress bar, so it is dropped when
		// the fragment's view has gone meanwhile.
		Thread thread = new Thread() {
			public void run() {

				try {

					URLConnection connection = new URL(imageUrl).openConnection();
					connection.connect();
					InputStream inputStream = connection.getInputStream();

					// A null stream is handled like an undecodable image, with
					// DIALOG_IO_EXCEPTION.
					if (inputStream != null) {

						final Bitmap bm = BitmapFactory.decodeStream(inputStream);
						inputStream.close();

						// decodeStream returns null when the data is not a decodable image, which
						// leads to DIALOG_IO_EXCEPTION.
						if (bm != null && bm.getWidth() > 0 && bm.getHeight() > 0) {

							// Create new bitmap.
							Bitmap newBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565);
							// bm is redrawn into an RGB_565 bitmap, which has no alpha channel and
							// uses two bytes per pixel, and is then recycled; from here on only
							// the copy is used.
							Canvas canvas = new Canvas(newBitmap);
							Rect srcRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
							Rect destRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
							canvas.drawBitmap(bm, srcRect, destRect, null);

							bm.recycle();

							//Remove 12 pixels from the border of the image to remove any weather elements from there.
							final Bitmap croppedBitmap = Bitmap.createBitmap(newBitmap, 12, 12, newBitmap.getWidth() - 24, newBitmap.getHeight() - 24);

							final View view = getView();
							if (view != null) {

								// Scale bitmap to content w and h for the container.
								LinearLayout tabLayout = view.findViewById(R.id.CurrentWeatherTab);
								// The cropped image is scaled to the tab height minus 53 pixels,
								// keeping its aspect ratio. A 500 by 600 download is cropped to
								// 476 by 576, and in a 653 pixel tab it becomes 495 by 600 once
								// the float width 495.8 is truncated.
								float scaleH = tabLayout.getHeight() - 53;
								float scaleW = croppedBitmap.getWidth() * (scaleH / croppedBitmap.getHeight());
								final Bitmap correctedBm = Bitmap.createScaledBitmap(croppedBitmap, (int) scaleW, (int) scaleH, true);
								newBitmap.recycle();

								final ImageView image = view.findViewById(id);
								image.setAdjustViewBounds(true);
								// setImageBitmap has to run on the UI thread, so the call is
								// posted to the image view.
								image.post(new Runnable() {
									public void run() {
										image.setImageBitmap(correctedBm);
									}
								});
							}
						} else {
							progressBar.post(new Runnable() {
								public void run() {
									showDialog(DIALOG_IO_EXCEPTION);
								}
							});
						}
					} else {
						progressBar.post(new Runnable() {
							public void run() {
								showDialog(DIALOG_IO_EXCEPTION);
							}
						});
					}
				} catch (IOException e) {
					// A failed connection or read shows DIALOG_IO_EXCEPTION_INFO, unlike the null
					// stream and undecodable cases.
					e.printStackTrace();
					progressBar.post(new Runnable() {
						public void run() {
							showDialog(DIALOG_IO_EXCEPTION_INFO);
						}
					});
				} catch (java.lang.OutOfMemoryError e) {
					// Decoding, copying or scaling a large image can run out of memory; catching
					// it lets the thread end with a dialog and the finally block still hides the
					// progress bar.
					progressBar.post(new Runnable() {
						public void run() {
							showDialog(DIALOG_OUT_OF_MEMORY_EXCEPTION);
						}
					});
					e.printStackTrace();
				} finally {
					progressBar.post(new Runnable() {
						public void run() {
							progressBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		};
		// Each call starts its own thread and none is stopped by a later call, so the image view
		// keeps whichever result was posted last.
		thread.start();
	}

}
