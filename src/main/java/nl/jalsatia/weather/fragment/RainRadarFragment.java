/*
 * Animates radar frames as a slideshow while the fragment is resumed. onResume picks the snow or
 * the rain source from the display_snowradar preference and starts a retriever, handing it the two
 * shared lists of bitmaps and time labels. It then schedules a timer task that shows one entry per
 * second on the UI thread. A click on the view toggles pausing; onPause stops the task and the
 * retriever and blanks the display, and onDestroy ends the timer.
 */
package nl.jalsatia.weather.fragment;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import nl.jalsatia.weather.RetrieveRainImages;
import nl.jalsatia.weather.RetrieveSnowImages;
import nl.jalsatia.weather.library.R;

public class RainRadarFragment extends FragmentBase implements View.OnClickListener {
	private boolean rainRadarPaused = false;
	/**
	 * Bitmaps and time labels are matched by index. The lists are not cleared on pause, so frames
	 * already in them survive to the next resume.
	 */
	private List<Bitmap> rainRadarBitmapList = new ArrayList<Bitmap>();
	private List<String> rainRadarTimeList = new ArrayList<String>();
	/**
	 * One timer serves the fragment's whole lifetime and is cancelled at destroy. Pausing cancels
	 * only the task, so onResume can schedule a new task on the same timer.
	 */
	private Timer timer = new Timer();
	/**
	 * Index of the next frame. It wraps to 0 when it reaches the list size, so with three frames
	 * the display cycles 0, 1, 2, 0.
	 */
	private int imageNumber = 0;
	/**
	 * Milliseconds before the first tick and between ticks.
	 */
	private int delay = 100;
	private int period = 1000;
	private TimerTask showImagesTask;
	private RetrieveRainImages retrieveRainImages;
	private RetrieveSnowImages retrieveSnowImages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_rainradar, container, false);

		view.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean showSnowmap = preferences.getBoolean("display_snowradar", false);
		// Snow radar
		if (showSnowmap) {
			ImageView radarBackground = getView().findViewById(R.id.RadarBackground);
			// Snow frames are drawn without the map background used for rain.
			radarBackground.setImageBitmap(null);
			retrieveSnowImages = new RetrieveSnowImages(getActivity(), rainRadarBitmapList,
					rainRadarTimeList);
			retrieveSnowImages.start();
			final ImageView image = getView().findViewById(R.id.RainRadarImage);
			final TextView timeText = getView().findViewById(R.id.TimeTextView);
			showImagesTask = new TimerTask() {

				public void run() {
					// Runs on the timer thread, so the view changes are posted to the UI thread.
					// Ticks before any frame has arrived do nothing.
					if (!rainRadarBitmapList.isEmpty()) {
						image.post(new Runnable() {
							public void run() {
								if (!rainRadarPaused) {
									// The list may change between ticks, so the index is wrapped
									// and both lists are bounds-checked before reading.
									if (imageNumber >= rainRadarBitmapList.size()) {
										imageNumber = 0;
									}
									if (rainRadarBitmapList.size() > imageNumber) {
										image.setImageBitmap(rainRadarBitmapList.get(imageNumber));
									}
									if (rainRadarTimeList.size() > imageNumber) {
										timeText.setText(rainRadarTimeList.get(imageNumber));
									}
									// Advances only while not paused, so a paused animation
									// continues from the frame after the one shown.
									imageNumber++;
								}
							}
						});

					}
				}
			};
			timer.schedule(showImagesTask, delay, period);
		} else {
			ImageView radarBackground = getView().findViewById(R.id.RadarBackground);
			// High resolution map on taller screens
			if (getActivity().getWindowManager()
					.getDefaultDisplay().getHeight() > 480) {
				radarBackground.setImageResource(R.drawable.kaarthires);
			} else {
				radarBackground.setImageResource(R.drawable.kaart);
			}			
			
			retrieveRainImages = new RetrieveRainImages(getActivity(), rainRadarBitmapList,
					rainRadarTimeList);
			retrieveRainImages.start();		
			
			final ImageView image = getView().findViewById(R.id.RainRadarImage);
			final TextView timeText = getView().findViewById(R.id.TimeTextView);
			showImagesTask = new TimerTask() {

				public void run() {
					if (!rainRadarBitmapList.isEmpty()) {
						image.post(new Runnable() {
							public void run() {
								if (!rainRadarPaused) {
									if (imageNumber >= rainRadarBitmapList.size()) {
										imageNumber = 0;
									}
									if (rainRadarBitmapList.size() > imageNumber) {
										image.setImageBitmap(rainRadarBitmapList.get(imageNumber));
									}
									if (rainRadarTimeList.size() > imageNumber) {
										timeText.setText(rainRadarTimeList.get(imageNumber));
									}
									imageNumber++;
								}
							}
						});

					}
				}
			};
			timer.schedule(showImagesTask, delay, period);
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Stopping here pairs with starting in onResume, so a new resume does not leave the
		// previous task running.
		stopRainRadar();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the timer thread for good; nothing can be scheduled on this timer after this point.
		timer.cancel();
	}

	public void onClick(View v) {
		// Only stops the frame from advancing; the ticks and downloads continue.
		rainRadarPaused = !rainRadarPaused;
	}
	
	private void stopRainRadar() {
		if (showImagesTask != null) {
			showImagesTask.cancel();
		}
		if (retrieveRainImages != null) {
			retrieveRainImages.stopRetrieving();
		}
		if (retrieveSnowImages != null) {
			retrieveSnowImages.stopRetrieving();
		}
		// Needs the fragment's view to still exist, which holds during onPause.
		ImageView image = getView().findViewById(R.id.RainRadarImage);
		TextView timeText = getView().findViewById(R.id.TimeTextView);

		image.setImageBitmap(null);
		
		timeText.setText("");
		
	}
}
