/*
 * Shows a weather forecast screen with three modes: a daily chart image that cycles through today,
 * tonight and tomorrow, a warnings chart image, and forecast text taken from a web page. Two int
 * fields, viewState and chartState, hold the selection. Each button click and onResume changes
 * them, then calls updateButtons to redraw the button images and updateDataView to load the
 * matching content. Images download on an AsyncTask with retries and are trimmed before display,
 * while the text is parsed from HTML on a plain thread and posted back to the UI thread. When a
 * preference holds an ad unit id, a banner ad is laid out with the content.
 */
package nl.jalsatia.weather.fragment;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.jalsatia.weather.ForcastHandler;
import nl.jalsatia.weather.Constants;
import nl.jalsatia.weather.ViewHelper;
import nl.jalsatia.weather.library.R;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ForecastFragment extends FragmentBase
{
	/**
	 * The page parsed for forecast text; the four GIF addresses below are the chart images that
	 * updateDataView picks from for each view and chart state.
	 */
	private static final String URL_TEXT = "https://www.knmi.nl/nederland-nu/weer/verwachtingen";
	private static final String URL_TODAY_CHART = "https://cdn.knmi.nl/knmi/map/current/weather/forecast/kaart_verwachtingen_Vandaag_dag.gif";
	private static final String URL_TOMORROW_CHART = "https://cdn.knmi.nl/knmi/map/current/weather/forecast/kaart_verwachtingen_Morgen_dag.gif";
	private static final String URL_TODAY_NIGHT_CHART = "https://cdn.knmi.nl/knmi/map/current/weather/forecast/kaart_verwachtingen_Morgen_nacht.gif";
	private static final String URL_WARNINGS_CHART = "https://cdn.knmi.nl/knmi/map/current/weather/warning/waarschuwing_land_0_new.gif";
	/**
	 * Chart states advance by one modulo CHART_STATE_COUNT, so these values fix the cycle order as
	 * today, tonight, tomorrow, then today again.
	 */
	private static final int CHART_STATE_TODAY = 0;
	private static final int CHART_STATE_TONIGHT = 1;
	private static final int CHART_STATE_TOMORROW = 2;
	private static final int CHART_STATE_COUNT = 3;
	/**
	 * The view state selects which button is highlighted and which content updateDataView loads.
	 */
	private static final int VIEW_STATE_CHART = 0;
	private static final int VIEW_STATE_ALERT = 1;
	private static final int VIEW_STATE_TEXT = 2;
	/**
	 * Both state fields live only on the fragment instance and are never written to a bundle, so a
	 * new instance starts at the today chart.
	 */
	private int viewState = VIEW_STATE_CHART;
	private int chartState = CHART_STATE_TODAY;
	private ImageButton chartButton;
	private ImageButton alertButton;
	private ImageButton textButton;
	/**
	 * Stays null when no ad unit id is stored, which is why onDestroyView checks it before
	 * destroying.
	 */
	private AdView adView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_forecast, container, false);
		
		chartButton = view.findViewById(R.id.TodayTomorrowButton);
		chartButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A click while the chart is already showing advances the chart state; a click
				// from the alert or text view returns to the chart last shown. Example: TOMORROW
				// (2) becomes (2 + 1) % 3 = 0, which is TODAY.
				chartState = (viewState == VIEW_STATE_CHART ? (chartState + 1) % CHART_STATE_COUNT : chartState);
				viewState = VIEW_STATE_CHART;
		        // At night the today chart is skipped. In the example above at 20:00, state 0
		        // moves on to 1, TONIGHT, so the cycle becomes tonight, tomorrow, tonight.
		        if(chartState == CHART_STATE_TODAY && isNight())
		        {
		            chartState = (chartState + 1) % CHART_STATE_COUNT;
				}
				updateButtons();
				updateDataView();
			}
		});

		alertButton = view.findViewById(R.id.AlertButton);
		alertButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewState = VIEW_STATE_ALERT;
				updateButtons();
				updateDataView();
			}
		});

		textButton = view.findViewById(R.id.ForcastTextButton);
		textButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewState = VIEW_STATE_TEXT;
				updateButtons();
				updateDataView();
			}
		});		

		// The ad banner is built only when this preference is present; otherwise the layout keeps
		// its inflated margins.
		String adUnitId = preferences.getString(Constants.SETTING_AD_UNIT_ID, null);
		if(adUnitId != null)
		{
			// Both values come from ViewHelper.scaleDPtoPixel with 50, and their sum sets the
			// margins below.
			int height = ViewHelper.scaleDPtoPixel(requireActivity(), 50);
			int buttonHeight = ViewHelper.scaleDPtoPixel(getActivity(), 50);
			adView = new AdView(getActivity());
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(adUnitId);
			Log.d("Ads", "adUnitId: " + adUnitId);
			
			adView.setAdListener(new AdListener()
			{
				@Override
				public void onAdFailedToLoad(LoadAdError error)
				{
					Log.d("AdMob", "Ad failed to load: " + error.getMessage());
				}
			});	
			
			LinearLayout adLayout = view.findViewById(R.id.AdBar);
			LinearLayout.LayoutParams adLayoutParams = (LinearLayout.LayoutParams)adLayout.getLayoutParams();
			// The ad bar is pulled up by the combined height, while the chart layout reserves the
			// same amount below itself, and the button bar's top margin is reset to zero.
			adLayoutParams.topMargin = -height - buttonHeight;
			adLayout.addView(adView);
			
			RelativeLayout chartLayout = view.findViewById(R.id.ChartLayout);
			LinearLayout.LayoutParams chartLayoutParams = (LinearLayout.LayoutParams)chartLayout.getLayoutParams();
			chartLayoutParams.bottomMargin = height + buttonHeight; 

			LinearLayout buttonBar = view.findViewById(R.id.ButtonBar);
			LinearLayout.LayoutParams buttonBarLayoutParams = (LinearLayout.LayoutParams)buttonBar.getLayoutParams();
			buttonBarLayoutParams.topMargin = 0; 

			// Registers one device id through the ads library's test device setting.
			List<String> testDevices = new ArrayList<String>();
			testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");
			RequestConfiguration configuration =
					new RequestConfiguration.Builder()
							.setTestDeviceIds(testDevices)
							.build();
			// The configuration is set globally before the request is built, so it applies to the
			// loadAd call below.
			MobileAds.setRequestConfiguration(configuration);
			
	        // Create an ad request.
			AdRequest adRequest = new AdRequest.Builder().build();
			
			adView.loadAd(adRequest);
		}		
		
		return view;
	}

	@Override
	public void onDestroyView()
	{
		// The banner is destroyed before the superclass tears down the view.
		if(adView != null)
		{
			adView.destroy();
		}
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Applies the same night rule as the chart button, because the hour may have passed 18:00
		// while the fragment was paused. The buttons and content are then refreshed.
		if(chartState == CHART_STATE_TODAY && isNight())
        {
            chartState = (chartState + 1) % CHART_STATE_COUNT;
		}		
		updateButtons();
		updateDataView();
	}
	
	private boolean isNight()
	{
		// Night runs from 18:00 through 05:59; HOUR_OF_DAY 18 to 23 and 0 to 5 both count.
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 18 || (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) <= 5;
	}
	
	private void updateButtons()
	{
		// Each button starts with its unselected image, and the chart button looks inactive at
		// night. The switch then replaces only the image for the current view state.
		int chartButtonDrawable = (isNight() ? R.drawable.ic_button_today_inactive : R.drawable.ic_button_today);
		int alertButtonDrawable = R.drawable.ic_button_weatheralarm;
		int forcastTextButtonDrawable = R.drawable.ic_button_text;
		
		switch(viewState)
		{
			case(VIEW_STATE_CHART):
				// Tonight and tomorrow each have a night variant that also shows today as
				// inactive. The today image needs none, because the night rule never leaves TODAY
				// selected at night.
				switch(chartState)
				{
					case (CHART_STATE_TODAY):
						chartButtonDrawable = R.drawable.ic_button_today_selected;
						break;
					case (CHART_STATE_TOMORROW):
						chartButtonDrawable = (isNight() ? R.drawable.ic_button_tomorrow_selected_today_inactive : R.drawable.ic_button_tomorrow_selected);
						break;
					case (CHART_STATE_TONIGHT):
						chartButtonDrawable = (isNight() ? R.drawable.ic_button_tonight_selected_today_inactive : R.drawable.ic_button_tonight_selected);
						break;
					default:
						break;
				}
				break;
			case (VIEW_STATE_ALERT):
				alertButtonDrawable = R.drawable.ic_button_weatheralarm_selected;
				break;
			case (VIEW_STATE_TEXT):
				forcastTextButtonDrawable = R.drawable.ic_button_text_selected;
				break;
		}
		
		chartButton.setImageResource(chartButtonDrawable);
		alertButton.setImageResource(alertButtonDrawable);
		textButton.setImageResource(forcastTextButtonDrawable);
	}
	
	private void updateDataView()
	{
		switch(viewState)
		{
			case (VIEW_STATE_CHART):
				// The chart and alert modes share the image view and hide the text view; text mode
				// does the reverse.
				getView().findViewById(R.id.WeatherChartImage).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.ForcastText).setVisibility(View.GONE);
				switch(chartState)
				{
					case (CHART_STATE_TODAY):
						setWeatherChartImage(URL_TODAY_CHART, R.id.WeatherChartImage, 0);
						break;
					case (CHART_STATE_TOMORROW):
						setWeatherChartImage(URL_TOMORROW_CHART, R.id.WeatherChartImage, 0);
						break;
					case (CHART_STATE_TONIGHT):
						setWeatherChartImage(URL_TODAY_NIGHT_CHART, R.id.WeatherChartImage, 0);
						break;
					default:
						setWeatherChartImage(null, R.id.WeatherChartImage, 0);
						break;
				}
				break;
			case (VIEW_STATE_ALERT):
				getView().findViewById(R.id.WeatherChartImage).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.ForcastText).setVisibility(View.GONE);
				// Passes false for calculateWidth, so the warnings image keeps its full width with
				// no side trim.
				setWeatherChartImage(URL_WARNINGS_CHART, R.id.WeatherChartImage, 0, false);
				break;
			case (VIEW_STATE_TEXT):
				getView().findViewById(R.id.WeatherChartImage).setVisibility(View.GONE);
				getView().findViewById(R.id.ForcastText).setVisibility(View.VISIBLE);
				setForcastText(URL_TEXT, R.id.ForcastText);
				break;
		}
	}
	
	/**
	 * Callers without a width flag get side trimming turned on.
	 */
	private void setWeatherChartImage(String url, int imageViewId, int heightTrim)
	{
		setWeatherChartImage(url, imageViewId, heightTrim, true);
	}
	
	private void setWeatherChartImage(final String url, final int imageViewId, final int heightTrim, final boolean calculateWidth)
	{
		// The progress bar is shown at once and hidden again in onPostExecute.
		final ProgressBar pb = getView().findViewById(R.id.WeatherProgressBar);
	    pb.setVisibility(View.VISIBLE);
		AsyncTask<Void, Void, Bitmap> load = new AsyncTask<Void, Void, Bitmap>()
		{
			// Stays DIALOG_NONE until a failure sets it: DIALOG_OUT_OF_MEMORY_EXCEPTION for out of
			// memory, DIALOG_IO_EXCEPTION for any other failure. It is passed to showDialog only
			// when no bitmap is produced.
			private int dialogCode = DIALOG_NONE;

			@Override
			protected Bitmap doInBackground(Void... params)
			{
				try
				{
					// Hiding the table has to be posted, because doInBackground runs off the UI
					// thread.
					final TableLayout tableLayout = getView().findViewById(R.id.ForcastTextTable);
					tableLayout.post(new Runnable()
					{
						public void run()
						{
							tableLayout.setVisibility(View.INVISIBLE);
						}
					});							
					
					// The loop runs with attempt 0 through 5, so there are at most six downloads.
					// It retries only when the decoded image is unusable, never after an
					// exception.
					int attempt = 0;
					Bitmap resized = null;
					// retry the download until a usable image was made
					while(resized == null && attempt <= 5)
					{
						try
						{
							URLConnection conn = new URL(url).openConnection();
						    conn.connect();
							InputStream is = conn.getInputStream();
							if(is != null)
							{
								Bitmap bitmap;
								try
								{
									bitmap = BitmapFactory.decodeStream(is);
								}
								finally
								{
									is.close();
								}
								// A stream that decodes to null or to a zero-sized bitmap counts
								// as a failed attempt, and only the sixth such attempt sets the
								// dialog code.
								if(bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0)
								{
									int trimLeft = 0, trimRight = 0;
									// Side trims apply only when calculateWidth is set and the
									// display height is not 480; otherwise both stay 0.
									if(calculateWidth && getActivity().getWindowManager().getDefaultDisplay().getHeight() != 480)
									{
										trimLeft = 23;
										trimRight = 10;
									}
									
									// With trims of 23 and 10, a 600 pixel wide image becomes 567
									// wide. The source columns 23 to 590 are copied to columns 0
									// to 567 at full height, in RGB_565, which has no alpha
									// channel.
									Bitmap bitmapScaled = Bitmap.createBitmap(bitmap.getWidth() - trimLeft - trimRight, bitmap.getHeight(), Bitmap.Config.RGB_565);
									Canvas canvas = new Canvas(bitmapScaled);
									canvas.drawBitmap(bitmap, new Rect(trimLeft, 0, bitmap.getWidth() - trimRight, bitmap.getHeight()), new Rect(0, 0, bitmap.getWidth() - trimRight - trimLeft, bitmap.getHeight()), null);
									// Copies the 14 by 15 pixel strip at columns width-30 to
									// width-16 into the top right corner. With the trims and width
									// 600, the strip lands at 560 to 567, squeezed to 7 pixels;
									// with no trims it spans width-17 to width.
									canvas.drawBitmap(bitmap, new Rect(bitmap.getWidth() - 30, 0, bitmap.getWidth() - 16, 15), new Rect(bitmap.getWidth() - 17 - trimLeft, 0, bitmap.getWidth() - trimRight - trimLeft, 15), null);
									bitmap.recycle();

									// Removes heightTrim rows from the bottom; every caller here
									// passes 0, so the full height is kept.
									Bitmap croppedBitmap = Bitmap.createBitmap(bitmapScaled, 0, 0, bitmapScaled.getWidth(), bitmapScaled.getHeight() - heightTrim);
									float height = getView().getHeight();
									// The image is accepted only when the fragment's view has a
									// positive height and the derived width is positive. Otherwise
									// the loop downloads again.
									int scaledWidth = (int)(croppedBitmap.getWidth() * (height / croppedBitmap.getHeight()));
									if(scaledWidth > 0 && height > 0)
									{
										bitmapScaled.recycle();
										resized = croppedBitmap;
									}
								}
								else if(attempt == 5)
								{
									dialogCode = DIALOG_IO_EXCEPTION;
								}
							}
							else if(attempt == 5)
							{
								dialogCode = DIALOG_IO_EXCEPTION;
							}
						}
						catch (OutOfMemoryError e)
						{
							// Out of memory ends the task at once with no retry, and onPostExecute
							// then shows this dialog code.
							dialogCode = DIALOG_OUT_OF_MEMORY_EXCEPTION;
							e.printStackTrace();
							return resized;
						}
						catch (Exception e)
						{
							// Any other failure, such as a network error, also ends the loop at
							// once instead of retrying.
							dialogCode = DIALOG_IO_EXCEPTION;
							e.printStackTrace();
							return resized;
						}
						attempt++;
					}
					return resized;
				}
				catch (OutOfMemoryError e)
				{
					// Failures outside the loop, such as looking up the table view, end the same
					// way with a null result.
					dialogCode = DIALOG_OUT_OF_MEMORY_EXCEPTION;
					e.printStackTrace();
					return null;
				}
				catch (Exception e)
				{
					dialogCode = DIALOG_IO_EXCEPTION;
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap result)
			{
				// The bitmap goes into the view given by imageViewId, and failures show the dialog
				// chosen in doInBackground. Both are dropped when the fragment has lost its view
				// meanwhile.
				if(getView() == null)
				{
					return;
				}
				if(result != null)
				{
					((ImageView)getView().findViewById(imageViewId)).setImageBitmap(result);
				}
				else
				{
					showDialog(dialogCode);
				}
				pb.setVisibility(View.INVISIBLE);
				super.onPostExecute(result);
			}
		};
		load.execute();
	}
	
	private void setForcastText(final String url, final int viewId)
	{
		// Text loading uses a plain thread instead of an AsyncTask, so every UI change below is
		// posted back through a view.
		final ProgressBar pb = getView().findViewById(R.id.WeatherProgressBar);
	    pb.setVisibility(View.VISIBLE);
	    Thread runner = new Thread()
	    {
	    	@Override
	    	public void run()
	    	{
		    	try
		    	{
		    		URLConnection conn = new URL(url).openConnection();
				    conn.connect();
					
		    		ForcastHandler forcastHandler = new ForcastHandler();
		    		// TagSoup's Parser is a SAX parser that accepts real-world HTML and feeds its
		    		// events to ForcastHandler, which collects the text read below.
		    		Parser parser = new Parser();
		    		parser.setContentHandler(forcastHandler);
		    		InputStream stream = conn.getInputStream();
					// The 1 KB buffer wraps the connection stream, and closing it in finally also
					// closes the stream, whether or not parsing fails.
					BufferedInputStream input = new BufferedInputStream(stream, 1024); 	    		
					try
					{
						parser.parse(new InputSource(input));
					}
					finally
					{
						input.close();
					}
		    		// A null result here means the handler found no forecast text; that case is
		    		// handled inside the posted runnable.
		    		final String finalForcast = forcastHandler.getForecastText();
		    		View view = getView();
					// The thread may finish after the view is gone, in which case the result is
					// dropped and nothing is shown.
					if(view != null)
					{
						final TextView textView = view.findViewById(viewId);
			    		textView.post(new Runnable()
			    		{
							public void run()
							{
								// A page without forecast text clears the view and shows
								// DIALOG_IO_EXCEPTION.
								if(finalForcast != null)
								{
									// The handler's text is HTML, so it is converted to styled
									// text rather than set as a raw string.
									textView.setText(Html.fromHtml(finalForcast));
								}
								else
								{
									textView.setText("");
									// This already runs on the UI thread from textView.post;
									// runOnUiThread runs it straight away rather than queuing it
									// again.
									getActivity().runOnUiThread(new Runnable()
									{
										public void run()
										{
											showDialog(DIALOG_IO_EXCEPTION);
										}
									});
								}
							}
						});// end of textView.post(Runnable)
					}
				}
				catch (IOException | SAXException e)
				{
					// Network and parse errors show the I/O dialog, posted through the progress
					// bar because this is the worker thread.
					e.printStackTrace();
					pb.post(new Runnable()
					{
						public void run()
						{
							showDialog(DIALOG_IO_EXCEPTION);
						}
					});
				}
				catch (OutOfMemoryError e)
				{
					// Out of memory while parsing gets its own dialog code, matching the image
					// loader.
					pb.post(new Runnable()
					{
						public void run()
						{
							showDialog(DIALOG_OUT_OF_MEMORY_EXCEPTION);
						}
					});
					e.printStackTrace();
				}
		    	finally
		    	{
		    		// Runs on every outcome. Posted to the progress bar, like the dialogs above, so
		    		// that nothing runs when the fragment's view has gone meanwhile.
		    		pb.post(new Runnable()
		    		{
						public void run()
						{
							pb.setVisibility(View.INVISIBLE);
						}
					});
		    	}
	    	}
	    };
		runner.start();
	}
}
