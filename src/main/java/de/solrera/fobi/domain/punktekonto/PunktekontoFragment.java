/*
 * Shows the user's point account: a total and a paged list of events for a stored date range and
 * an optional search term, loaded as JSON from the server. Changing either date stores it in the
 * preferences, and changing the filter keeps it in a field; both then call loadResults, which
 * empties the list and starts PunktekontoLoaderTask from row 1. A touch scroll to the end of the
 * list calls loadMoreResults for the following rows. The flags loadingMoreInProgress and
 * moreDataExists are shared between the UI and the task: they allow one request at a time and stop
 * paging after an empty, failed or unparsable response. Each row gets an MD5 hash kept in the
 * preferences, so rows never seen before are marked new.
 */
package de.solrera.fobi.domain.punktekonto;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.solrera.fobi.BaseFragment;
import de.solrera.fobi.Constants;
import de.solrera.fobi.FragmentIntent;
import de.solrera.fobi.MainActivity;
import de.solrera.fobi.R;
import de.solrera.fobi.SharedPreferencesManager;
import de.solrera.fobi.util.HttpConnection;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PunktekontoFragment extends BaseFragment {

	private ListView mDetailsListView;
	private ArrayList<PunktekontoModel> mDetailsList;
	private PunktekontoAdapter mDetailsAdapter;
	private ProgressDialog progressDialog;

	private TextView mTextViewPunkte;
	private TextView mTextViewFilter;
	private TextView mTextViewDatumVon;
	private TextView mTextViewDatumBis;
	private DatePickerDialog datePickerDialogDatumVon;
	private DatePickerDialog datePickerDialogDatumBis;
	private ImageView mImageViewLogo;

	private String request;
	private StringBuffer responseString;
	/**
	 * Search term sent with every request; it starts empty and is changed only through the filter
	 * dialog.
	 */
	private String mSuchbegriff = "";
	/**
	 * Set only by a touch scroll, so the end-of-list check in onScroll cannot fire from layout
	 * alone, for example right after the view is rebuilt.
	 */
	private boolean userScroll = false;
	/**
	 * True while a PunktekontoLoaderTask runs; onScroll and executePunktekontoLoaderTask check it,
	 * and onPostExecute clears it.
	 */
	private boolean loadingMoreInProgress;
	/**
	 * Cleared when a response is empty, null or fails to parse; only loadResults sets it again.
	 */
	private boolean moreDataExists = true;
	SharedPreferencesManager mSharedPreferencesManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enable fragment toolbar option menu.
		setHasOptionsMenu(true);
		// Created here because onCreateView and the loader task read the token and the stored
		// dates through it.
		mSharedPreferencesManager = new SharedPreferencesManager(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Reset for each new view, so a flag still set by an earlier view cannot block the first
		// load.
		loadingMoreInProgress = false;
		View view = inflater.inflate(R.layout.punktekonto_fragment, container, false);

		String datumVon = getDatumVon();
		String datumBis = getDatumBis();

		mTextViewPunkte = view.findViewById(R.id.textViewPunkte);

		mTextViewDatumVon = view.findViewById(R.id.textViewDatumVon);
		mTextViewDatumVon.setText(datumVon);
		mTextViewDatumVon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker field is read only on click, and by then it has been assigned further
				// down in this method.
				datePickerDialogDatumVon.show();
			}
		});

		mTextViewDatumBis = view.findViewById(R.id.textViewDatumBis);
		mTextViewDatumBis.setText(datumBis);
		mTextViewDatumBis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datePickerDialogDatumBis.show();
			}
		});

		mTextViewFilter = view.findViewById(R.id.textViewFilter);
		mTextViewFilter.setText("Filter:");
		mTextViewFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editFilter();
			}
		});
		// Logo der Landesaerztekammer anzeigen
		mImageViewLogo = view.findViewById(R.id.imageViewLogo);
		// The token needs at least six characters, see displayLogo.
		displayLogo(mSharedPreferencesManager.getToken());

		mDetailsList = new ArrayList<>();
		mDetailsAdapter = new PunktekontoAdapter(getContext(), mDetailsList);
		mDetailsListView = view.findViewById(R.id.listViewDetails);

		mDetailsListView.setAdapter(mDetailsAdapter);
		mDetailsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// userScroll is used to prevent automatic loading on orientation change
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					userScroll = true;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Check if last item. If so, then load more data
				if((firstVisibleItem + visibleItemCount == totalItemCount) && !loadingMoreInProgress && userScroll) {
					// Example: with rows 12 to 19 visible out of 20, 12 + 8 equals 20 and the next
					// page is requested; the guard stops a second request while one is running.
					loadMoreResults();
				}
			}
		});

		// Register for the particular item that needs contextual menu.
		registerForContextMenu(mDetailsListView);

		Calendar newCalendarVon = Calendar.getInstance();
		// The picker opens on the stored date; Calendar's month is zero-based, which is what
		// DatePickerDialog expects.
		newCalendarVon.setTime(mSharedPreferencesManager.getPunktekontoDatumVon());
		datePickerDialogDatumVon = new DatePickerDialog(getContext(), R.style.MaterialDatePickerTheme,
				new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				// Calendar.getInstance keeps the current time of day; only the year, the
				// zero-based month and the day are replaced before the date is stored.
				newDate.set(year, monthOfYear, dayOfMonth);
				mSharedPreferencesManager.setPunktekontoDatumVon(newDate.getTime());
				String dateString = formatDate(newDate.getTime());
				mTextViewDatumVon.setText(dateString);
				// Any date change restarts the list from the first row with the new range.
				loadResults();
			}
		}, newCalendarVon.get(Calendar.YEAR), newCalendarVon.get(Calendar.MONTH), newCalendarVon.get(Calendar.DAY_OF_MONTH));

		Calendar newCalendarBis = Calendar.getInstance();
		newCalendarBis.setTime(mSharedPreferencesManager.getPunktekontoDatumBis());
		datePickerDialogDatumBis = new DatePickerDialog(getContext(), R.style.MaterialDatePickerTheme,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar newDate = Calendar.getInstance();
						newDate.set(year, monthOfYear, dayOfMonth);
						// Same flow as the start date: store it, relabel it, reload from the first
						// row.
						mSharedPreferencesManager.setPunktekontoDatumBis(newDate.getTime());
						String dateString = formatDate(newDate.getTime());
						mTextViewDatumBis.setText(dateString);
						loadResults();
					}
				}, newCalendarBis.get(Calendar.YEAR), newCalendarBis.get(Calendar.MONTH), newCalendarBis.get(Calendar.DAY_OF_MONTH));

		// First load for this view, using the stored dates and the current search term.
		loadResults();

		return view;
	}

	/**
	* Anhand des Token wird das Logo der entsprechenden Landesaerztekammer angezeigt.
	* @param token
	*/
	private void displayLogo(String token) {
		// Only the first six characters of the token are compared, so a shorter token throws here;
		// a prefix not listed below leaves the image from the layout unchanged.
		String landesKammer = token.substring(0, 6);
		if (landesKammer.equals("276100")) {
			mImageViewLogo.setImageResource(R.mipmap.ic_punktekonto_logo_aeksaar);
		}
		else if (landesKammer.equals("276020")) {
			mImageViewLogo.setImageResource(R.mipmap.ic_punktekonto_logo_aekhh);
		}
		else if (landesKammer.equals("276140")) {
			mImageViewLogo.setImageResource(R.mipmap.ic_punktekonto_logo_aeksa);
		}
		else if (landesKammer.equals("276090")) {
			mImageViewLogo.setImageResource(R.mipmap.ic_punktekonto_logo_blaek);
		}
		else if (landesKammer.equals("276130")) {
			mImageViewLogo.setImageResource(R.mipmap.ic_punktekonto_logo_laekb);
		}
		else if (landesKammer.equals("276060")) {
			mImageViewLogo.setImageResource(R.mipmap.ic_punktekonto_logo_laekh);
		}
		else if (landesKammer.equals("276150")) {
			mImageViewLogo.setImageResource(R.mipmap.ic_punktekonto_logo_laekth);
		}
		else if (landesKammer.equals("276160")) {
			mImageViewLogo.setImageResource(R.mipmap.ic_punktekonto_logo_slaek);
		}
	}

	/* Create the menu for a particular fragment.
	 * Using onCreateOptionsMenu, onOptionsItemSelected inorder to
	 * enable toolbar options menu specific to this fragment.*/
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.punktekonto_option_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/*Handle action bar item clicks here. The action bar will
	automatically handle clicks on the Home/Up button.*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuItemAbmelden:
				// Delete shared preferences.
				SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(getContext());
				// The stored settings are removed first, then the unlock screen replaces this one;
				// the cast requires the host activity to be MainActivity.
				sharedPreferencesManager.removeUserSettings();
				// Start PunktekontoFreischaltenFragment.
				((MainActivity) getActivity()).startFragment(new FragmentIntent("fragmentPunktekontoFreischaltung", new PunktekontoFreischaltenFragment()));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private String getDatumVon() {
		// Both date getters format the stored preference value, so the labels and the request use
		// the same text form.
		return formatDate(mSharedPreferencesManager.getPunktekontoDatumVon());
	}

	private String getDatumBis() {
		return formatDate(mSharedPreferencesManager.getPunktekontoDatumBis());
	}

	private String formatDate(Date date) {
		// SimpleDateFormat prints the full year for any count of y other than two, so three y
		// letters still give a four-digit year after the dotted day and month.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyy");
		return simpleDateFormat.format(date);
	}

	private String buildPeriod(String datumVon, String datumBis) {

		String period = "vom " + datumVon + " bis heute";

		return period;
	}

	private void editFilter() {

		// get edit_dialog.xml view
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View promptView = layoutInflater.inflate(R.layout.edit_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.MaterialDatePickerTheme);
		alertDialogBuilder.setView(promptView);
		alertDialogBuilder.setTitle("Filter");

		// setup a dialog window
		final EditText editText = promptView.findViewById(R.id.editText);
		// Pre-filled with the current term, so pressing Ok without editing reloads with the same
		// filter.
		editText.setText(mSuchbegriff);

		alertDialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// An empty entry is kept as the empty term, and the label then shows just
						// "Filter: ".
						mSuchbegriff = editText.getText().toString();
						mTextViewFilter.setText("Filter: " + mSuchbegriff);
						loadResults();
					}
				})
				.setNegativeButton("Abbrechen",
					new DialogInterface.OnClickListener() {
				// Cancel leaves the term, the label and the list unchanged.
				public void onClick(DialogInterface dialog, int id) {
				}
			}
		);

		// create an alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void loadResults() {

		// Resets paging: after the list is emptied the next request's startRow is 1, and
		// moreDataExists is set again even if an earlier page ended paging.
		moreDataExists = true;
		mDetailsList.clear();
		mDetailsAdapter.notifyDataSetChanged();
		mTextViewPunkte.setText("");
		// Does nothing if a task is already running.
		executePunktekontoLoaderTask();
	}

	private void loadMoreResults() {

		// Paging stays off after an empty or failed response until loadResults resets the flag.
		if (moreDataExists) {
			executePunktekontoLoaderTask();
		}
	}

	private void executePunktekontoLoaderTask() {
		// Lets only one loader task run at a time; onPostExecute clears the flag.
		if (!loadingMoreInProgress) {
			loadingMoreInProgress = true;
			new PunktekontoLoaderTask().execute();
		}
	}

	private class PunktekontoLoaderTask extends AsyncTask<String, String, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Kept in the fragment field so onPostExecute can dismiss it.
			progressDialog = ProgressDialog.show(getContext(), null, "Punktekonto laden ...");
		}

		/*
		 * Response data:
		 * punkte
		 * veranstaltungen
		 *     veranstaltung
		 *         beginn
		 *         titel
		 *         ort
		 *         punkte
		 */
		@Override
		protected JSONObject doInBackground(String... args) {
			// Stays null on a non-200 status or a parse error; onPostExecute treats null as the
			// end of the data.
			JSONObject jsonObject = null;

			String url = Constants.urlPunktekontoJson();
			String token = mSharedPreferencesManager.getToken();
			String datumVon = getDatumVon();
			String datumBis = getDatumBis();
			// Encode the search term for use in the query string.
			String suchbegriff = Uri.encode(mSuchbegriff);
			// Rows are counted from 1, so with 20 rows listed the next request asks for startRow
			// 21.
			int startRow = mDetailsList.size() + 1;

			// Building parameters.
			String paramString = token + "&datumVon=" + datumVon + "&datumBis=" + datumBis + "&suchbegriff=" + suchbegriff + "&startRow=" + startRow + "&clientOS=Android";
			url += paramString;

			HttpConnection httpConnection = new HttpConnection();
			httpConnection.sendGET(url);
			// Any other status leaves the result null.
			if  (httpConnection.statusCode == HttpURLConnection.HTTP_OK) {
				try {
					jsonObject = new JSONObject(httpConnection.responseString);
				} catch (JSONException e) {
					Log.e("JSON Parser", "Error parsing data " + e.toString());
				}
			}

			return jsonObject;
		}


		@Override
		protected void onPostExecute(JSONObject jsonObject) {

			// The dialog is closed first, so it also disappears on the error paths below.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			PunktekontoModel punktekontoModel;
			SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(getContext());
			// Hashes of rows seen in earlier loads; new hashes are added during the loop and
			// written back after it.
			List<String> hashValues = sharedPreferencesManager.getPunktekontoHashValues();

			if (jsonObject != null) {


				try {
					JSONArray veranstaltungenJSONArray = jsonObject.getJSONObject("veranstaltungen").getJSONArray("veranstaltung");

					// An empty page ends paging; nothing was added to hashValues, so skipping the
					// save loses nothing.
					if (veranstaltungenJSONArray.length() == 0) {
						moreDataExists = false;
						loadingMoreInProgress = false;
						return;
					}

					// The total comes with every page and overwrites the label each time.
					String punkte = jsonObject.getString("punkte");
					mTextViewPunkte.setText(punkte + " Punkte");

					for (int i = 0; i < veranstaltungenJSONArray.length(); i++) {
						punktekontoModel = new PunktekontoModel();
						JSONObject jObject = veranstaltungenJSONArray.getJSONObject(i);
						// Date format in json is YYYY-MM-DD
						punktekontoModel.datum = isoDateToDate(jObject.getString("beginn"));
						punktekontoModel.titel = jObject.getString("titel");
						punktekontoModel.ort = jObject.getString("ort");
						punktekontoModel.punkte = jObject.getString("punkte");

						// Buid the hash value for each Model.
						String datensatz = punktekontoModel.datum + punktekontoModel.titel + punktekontoModel.ort + punktekontoModel.punkte;

						// MD5 Hash
						String hash = new String(Hex.encodeHex(DigestUtils.md5(datensatz)));

						// A row seen before, in an earlier load or earlier in this same response,
						// is not new; otherwise it is marked new and its hash is remembered.
						if (hashValues.contains(hash)) {
							punktekontoModel.isNew = false;
						}
						else {
							punktekontoModel.isNew = true;
							hashValues.add(hash);
						}
						mDetailsList.add(punktekontoModel);
					}
					mDetailsAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					// The rows read before the faulty entry are shown, and the same page is not
					// requested again.
					mDetailsAdapter.notifyDataSetChanged();
					moreDataExists = false;
				}
			} else {
				// A null result ends paging, and the list keeps the rows it had.
				moreDataExists = false;
				Log.e("PunktekontoFragment", "jsonObject is null.");
			}

			// Save new hash values appended in list.
			sharedPreferencesManager.setPunkteKontoHashValues(hashValues);

			// Cleared only after the rows and the hashes are handled, so the next page cannot
			// start while this one is still being processed.
			loadingMoreInProgress = false;
		}
	}

	/*
	 * Convert and return date string from dd.mm.yyyy to yyyy-mm-dd.
	 * @param datum given date in dd.mm.yyyy format.
	 * @return input date in iso yyyy-mm-dd format.
	 */
	public String dateToIsoDate(String datum) {

		// Dots become dashes, then the parts are joined in reverse order with dashes, so day,
		// month and year come out as year, month and day; any number of parts is reversed the same
		// way.
		datum = datum.replace(".", "-");
		String[] dateInParts = datum.split("-");
		String outputDateString = "";

		for (int i = dateInParts.length -1; i >= 0; i--) {
			outputDateString += dateInParts[i];
			outputDateString += "-";
		}
		// Remove the last "-"
		outputDateString = outputDateString.substring(0, outputDateString.length() -1);
		return outputDateString;
	}

	/*
	 * Convert and return date string from yyyy-mm-dd to dd.mm.yyyy.
	 * @param datum given date in iso yyyy-mm-dd format.
	 * @return input date in dd.mm.yyyy format.
	 */
	public String isoDateToDate(String datum) {

		// Parts are appended from last to first, each followed by a dot; for example a-b-c gives
		// c.b.a after the final dot is cut off.
		String[] dateInParts = datum.split("-");
		String outputDateString = "";

		for (int i = dateInParts.length -1; i >= 0; i--) {
			outputDateString += dateInParts[i];
			outputDateString += ".";
		}
		// Remove the last "."
		outputDateString = outputDateString.substring(0, outputDateString.length() -1);
		return outputDateString;
	}
}
