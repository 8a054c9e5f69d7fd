/*
 * Downloads the long-range forecast web page each time the fragment resumes and lays it out as a
 * table of days by quantities. A background task parses the HTML with TagSoup into a
 * ForcastHandler and returns its String[][]. onPostExecute then rebuilds the TableLayout on the UI
 * thread, putting an icon in the first column of each row and five forecast cells after it. A
 * failure becomes a null result plus a dialog code, which the UI side turns into an error dialog.
 */
package nl.jalsatia.weather.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import nl.jalsatia.weather.ForcastHandler;
import nl.jalsatia.weather.library.R;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ForecastLongFragment extends FragmentBase {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container. setForecast later looks up the progress bar
		// and the table in this view, so the layout must contain ForcastProgressBar and Forcast.
		return inflater.inflate(R.layout.fragment_forecast_long, container, false);
	}
	
	@Override
	public void onResume() {
		// Runs before super.onResume and relies on getView() already being set by onCreateView.
		// Every resume starts a fresh download, so the table is refreshed whenever the fragment
		// comes back.
		setForecast("https://www.knmi.nl/nederland-nu/weer/verwachtingen");
		super.onResume();
	}
	
	// Set text for forcast
	private void setForecast(final String forcastUrl) {
		// The bar is shown here on the UI thread and hidden in onPostExecute's finally block,
		// whether the table is drawn, an error dialog is shown or the view is gone.
		final ProgressBar pb = getView().findViewById(R.id.ForcastProgressBar);
		pb.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, String[][]>() {
			// Written on the background thread only when an exception is caught, and read
			// afterwards in onPostExecute. If parsing succeeds but the handler still returns null,
			// it stays DIALOG_NONE and showDialog then shows nothing.
			int dialogCode = DIALOG_NONE;

			@Override
			protected String[][] doInBackground(Void... arg0) {
				String[][] forecast = null;
				try {
					URLConnection connection = new URL(forcastUrl).openConnection();
					connection.connect();

					ForcastHandler forcastHandler = new ForcastHandler();

					// Create a Tagsoup parser instance
					XMLReader parser = new Parser();

					// Create Source object and place our input stream in it.
					InputStream dataInputStream = connection.getInputStream();
					BufferedInputStream bufferedInputStream = new BufferedInputStream(dataInputStream, 1024);
					InputSource source = new InputSource(bufferedInputStream);

					// Set the content handler.
					parser.setContentHandler(forcastHandler);

					// Now we are ready to roll. Parse the input document.
					try {
						parser.parse(source);
					} finally {
						// Closing the buffered wrapper also closes the connection's input stream.
						// The finally does this even when parsing throws, and the exception still
						// reaches the outer catch.
						bufferedInputStream.close();
					}

					// Get the data structure produced by the
					// Handler.
					forecast = forcastHandler.getForecast();

				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, from a bad connection to a parser error, is reported the same
					// way: the method returns null and the UI side shows the server-unreachable
					// dialog.
					dialogCode = DIALOG_IO_EXCEPTION;
				}
				return forecast;
			}

			@Override
			protected void onPostExecute(String[][] forecast) {
				try {
					// The fragment may have lost its view while the download ran; then nothing is
					// drawn and no dialog appears.
					if (getView() != null) {
						if (forecast != null) {
							TableLayout forecastTableLayout = getView().findViewById(R.id.Forcast);

							// Clears the rows left by an earlier resume so that repeated downloads
							// do not stack tables.
							forecastTableLayout.removeAllViews();

							// Six equal columns, the icon column plus five forecast cells; on a
							// 720-pixel-wide display each cell gets 120 pixels.
							final int cellWidth = getActivity().getWindowManager()
									.getDefaultDisplay().getWidth() / 6;
							float cellFontSize = 14;
							if (getActivity().getWindowManager().getDefaultDisplay()
									.getWidth() > 320) {
								cellFontSize = 16;
							}

							TableRow daysForcastTableRow = new TableRow(getActivity());
							TableRow maxTempForcastTableRow = new TableRow(getActivity());
							TableRow minTempForcastTableRow = new TableRow(getActivity());
							TableRow rainMMForcastTableRow = new TableRow(getActivity());
							TableRow rainChanceForcastTableRow = new TableRow(getActivity());
							TableRow windForcastTableRow = new TableRow(getActivity());
							TableRow sunChanceForcastTableRow = new TableRow(getActivity());
							TableRow lineForcastTableRow = new TableRow(getActivity());

							daysForcastTableRow.setGravity(Gravity.CENTER);
							maxTempForcastTableRow.setGravity(Gravity.CENTER);
							minTempForcastTableRow.setGravity(Gravity.CENTER);
							rainMMForcastTableRow.setGravity(Gravity.CENTER);
							rainChanceForcastTableRow.setGravity(Gravity.CENTER);
							windForcastTableRow.setGravity(Gravity.CENTER);
							sunChanceForcastTableRow.setGravity(Gravity.CENTER);

							// Add first day invisible row
							TextView emptyDayTextView = new TextView(getActivity());
							emptyDayTextView.setPadding(0, 0, 0, 0);
							daysForcastTableRow.addView(emptyDayTextView);

							// Max temp icon
							ImageView maxTempImageView = new ImageView(getActivity());
							maxTempImageView.setImageResource(R.drawable.ic_icon_max_temp);
							maxTempImageView.setPadding(0, 0, 0, 0);
							maxTempForcastTableRow.addView(maxTempImageView);

							// Min temp icon
							ImageView minTempImageView = new ImageView(getActivity());
							minTempImageView.setImageResource(R.drawable.ic_icon_min_temp);
							minTempImageView.setPadding(0, 0, 0, 0);
							minTempForcastTableRow.addView(minTempImageView);

							// Rain per mm icon
							ImageView rainMMImageView = new ImageView(getActivity());
							rainMMImageView.setImageResource(R.drawable.ic_icon_rain_mm);
							rainMMImageView.setPadding(0, 0, 0, 0);
							rainMMForcastTableRow.addView(rainMMImageView);

							// Rain percentage icon
							ImageView rainPercentageImageView = new ImageView(getActivity());
							rainPercentageImageView.setImageResource(R.drawable.ic_icon_rain_percentage);
							rainPercentageImageView.setPadding(0, 0, 0, 0);
							rainChanceForcastTableRow.addView(rainPercentageImageView);

							// BFT icon
							ImageView bftImageView = new ImageView(getActivity());
							bftImageView.setImageResource(R.drawable.ic_icon_bft);
							bftImageView.setPadding(0, 0, 0, 0);
							windForcastTableRow.addView(bftImageView);

							// Sun percentage icon
							ImageView sunPercentageImageView = new ImageView(getActivity());
							sunPercentageImageView.setImageResource(R.drawable.ic_icon_sun_percentage);
							sunPercentageImageView.setPadding(0, 0, 0, 0);
							sunChanceForcastTableRow.addView(sunPercentageImageView);

							TableRow activeTableRow = null;

							// The whole table
							for (int forecastRow = 0; forecastRow < 8; forecastRow++) {
								// Spacer row
								if (forecastRow > 1 && forecastRow < 8) {
									TableRow spaceTableRow = new TableRow(getActivity());
									TextView spaceTextView = new TextView(getActivity());
									spaceTextView.setPadding(0, 0, 0, 0);
									spaceTableRow.addView(spaceTextView);
									forecastTableLayout.addView(spaceTableRow);
								}

								switch (forecastRow) {
								case 0: // Days
									activeTableRow = daysForcastTableRow;
									break;

								case 1: // Temperatures title
									// Clearing the active row skips row 1 of the parsed data
									// entirely. It also stops the day row from the previous pass
									// being added again.
									activeTableRow = null;
									break;

								case 2: // Max temperatures
									activeTableRow = maxTempForcastTableRow;
									break;

								case 3:
									activeTableRow = minTempForcastTableRow;
									break;

								case 4: // Rain mm/liter
									activeTableRow = rainMMForcastTableRow;
									break;

								case 5: // Rain percentage
									activeTableRow = rainChanceForcastTableRow;
									break;

								case 6: // Wind
									activeTableRow = windForcastTableRow;
									break;

								case 7: // Sun percentage
									activeTableRow = sunChanceForcastTableRow;
									break;

								case 8: // End
									activeTableRow = lineForcastTableRow;
									break;

								}

								if (activeTableRow != null) {
									// Each cell in table
									for (int cell = 0; cell < 5; cell++) {
										TextView cellTextView = new TextView(getActivity());
										cellTextView.setTextColor(Color.BLACK);
										cellTextView.setGravity(Gravity.CENTER);
										cellTextView.setTextSize(cellFontSize);
										cellTextView.setPadding(0, 0, 0, 0);
										cellTextView.setWidth(cellWidth);

										if (forecastRow == 0) {
											// Only the day names are bold.
											cellTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
										}

										// Check null pointer
										String text = forecast[forecastRow][cell];
										// Empty or missing entries still add a blank cell, so the
										// later cells stay in their columns.
										if (text != null && text.length() > 0) {
											// Unit markers are stripped because the row's icon
											// already names the quantity: "12mm" becomes "12" and
											// "80%" becomes "80".
											cellTextView
													.setText(text.replace("mm", "")
															.replace("%", ""));
										}
										activeTableRow.addView(cellTextView);
									}
									forecastTableLayout.addView(activeTableRow);
								}
							}

						} else {
							showDialog(dialogCode);
						}
					}
				} catch (Exception e) {
					// Layout errors, including a forecast array of the wrong shape, end here with
					// the same dialog as a failed download.
					e.printStackTrace();
					showDialog(DIALOG_IO_EXCEPTION);
				} finally {
					pb.setVisibility(View.INVISIBLE);
				}
			}
		}.execute();
	}
	
}
