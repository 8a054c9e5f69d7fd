/*
 * Gives its subclasses a shared set of dialog codes and a single showDialog method that maps each
 * code to an alert with a fixed HTML message. Subclasses record a code when something fails and
 * pass it here on the UI thread.
 */
package nl.jalsatia.weather.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;

import androidx.fragment.app.Fragment;

import nl.jalsatia.weather.library.R;

public class FragmentBase extends Fragment {
	/**
	 * DIALOG_NONE matches no case in showDialog, so passing it shows nothing. Each of the other
	 * codes selects one message.
	 */
	protected static final int DIALOG_NONE = -1;
	protected static final int DIALOG_INFO = 0;
	protected static final int DIALOG_OUT_OF_MEMORY_EXCEPTION = 1;
	protected static final int DIALOG_IO_EXCEPTION = 2;
	protected static final int DIALOG_IO_EXCEPTION_INFO = 3;
	protected static final int DIALOG_ACCESS_DENIED = 4;
	
	// Handle dialogs
	protected void showDialog(int dialogCode) {
		Dialog dialog = null;
		switch (dialogCode) {
		case DIALOG_INFO:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Info")
					.setIcon(R.drawable.ic_launcher)
					.setMessage(Html.fromHtml("Bron: Knmi en buienradar"))
					.setPositiveButton(android.R.string.ok, null);
			dialog = builder.create();
			break;
		case DIALOG_OUT_OF_MEMORY_EXCEPTION:
			AlertDialog.Builder outOfMemoryBuilder = new AlertDialog.Builder(getActivity());
			outOfMemoryBuilder.setTitle("Info")
					.setIcon(R.drawable.ic_launcher)
					.setMessage(
							Html.fromHtml("Niet genoeg geheugen vrij om de gegevens op te halen. Probeer het nog een keer."))
					.setPositiveButton(android.R.string.ok, null);
			dialog = outOfMemoryBuilder.create();
			break;
		case DIALOG_IO_EXCEPTION:
			AlertDialog.Builder ioBuilder = new AlertDialog.Builder(getActivity());
			ioBuilder.setTitle("Info")
					.setIcon(R.drawable.ic_launcher)
					.setMessage(
							Html.fromHtml("Probleem bij het bereiken van de server. Probeer het later opnieuw."))
					.setPositiveButton(android.R.string.ok, null);
			dialog = ioBuilder.create();
			break;
		case DIALOG_IO_EXCEPTION_INFO:
			AlertDialog.Builder ioInfoBuilder = new AlertDialog.Builder(getActivity());
			ioInfoBuilder.setTitle("Info")
					.setIcon(R.drawable.ic_launcher)
					.setMessage(Html.fromHtml("Het plaatje is nu niet beschikbaar. Probeer het later opnieuw."))
					.setPositiveButton(android.R.string.ok, null);
			dialog = ioInfoBuilder.create();
			break;
		case DIALOG_ACCESS_DENIED:
			AlertDialog.Builder accessDeniedBuilder = new AlertDialog.Builder(getActivity());
			accessDeniedBuilder.setTitle("Info")
					.setIcon(R.drawable.ic_launcher)
					.setMessage(Html.fromHtml("U heeft geen geldige licentie."))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					}).setCancelable(false);
			dialog = accessDeniedBuilder.create();
			break;
		}
		if (dialog != null){
			dialog.show();
		}
	}


}
