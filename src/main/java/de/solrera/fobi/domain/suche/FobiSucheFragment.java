/*
 * Runs the search screen for continuing-education events: it collects the filter fields, builds a
 * query string, downloads matching events as XML and opens a result fragment with them. Two
 * AsyncTasks do the network work. One fetches the current event count for the header text. The
 * other parses the search response into VeranstaltungModelSuche objects. The fields requestUrl and
 * alleVeranstaltungen must be set on the UI thread before the search task starts, because the task
 * fills the list and its onPostExecute either opens the results with them or posts a SnackbarEvent
 * with a message.
 */
package de.solrera.fobi.domain.suche;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.greenrobot.event.EventBus;
import de.solrera.fobi.BaseFragment;
import de.solrera.fobi.Constants;
import de.solrera.fobi.FragmentIntent;
import de.solrera.fobi.MainActivity;
import de.solrera.fobi.R;
import de.solrera.fobi.domain.verantaltungen.SnackbarEvent;
import de.solrera.fobi.util.DateFormater;
import de.solrera.fobi.util.DownloadActiveAerztekammerAsJsonTask;
import de.solrera.fobi.util.NetworkConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FobiSucheFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Bundle keys used in onSaveInstanceState to store the search term and place, and read back in
	 * onCreateView.
	 */
	final static String STATE_SUCHBEGRIFF = "SUCHBEGRIFF";
	final static String STATE_ORT = "ORT";
	private View view;
	private EditText mEditTextSuchbegriff;
	private EditText mEditTextOrt;
	private Spinner mSpinnerUmkreis;
	private Spinner mSpinnerKategorien;
	private EditText mEditTextDatumVon;
	private EditText mEditTextDatumBis;
	private Button mButtonFelderLeeren;
	private FloatingActionButton mButtonSuchen;
	private Button mButtonKarte;
	private Activity mActivity;
	/**
	 * Filled line by line on the background thread and read in onPostExecute; an empty string
	 * means no count was received.
	 */
	private String anzVeranstaltungen;
	private SimpleDateFormat dateFormatter;
	private DatePickerDialog datePickerDialogDatumVon;
	private DatePickerDialog datePickerDialogDatumBis;
	/**
	 * The last date picked in either dialog; both date listeners write these same three fields.
	 */
	private int pYear;
	private int pMonth;
	private int pDay;
	private int buttonid;
	static final int DATE_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID2 = 1;
	/**
	 * Base search URL plus the built query, set before the search task starts; the task posts to
	 * it and passes it on to the result fragment.
	 */
	private String requestUrl;
	private StringBuffer responseString;
	/**
	 * Reused for the element currently being parsed; a new instance is created per XML element
	 * before being added to the list.
	 */
	private VeranstaltungModelSuche veranstaltung;
	/**
	 * Replaced with a new empty list on each search click, filled by the background task and read
	 * in onPostExecute.
	 */
	private ArrayList<VeranstaltungModelSuche> alleVeranstaltungen;
	private ProgressDialog mProgressDialog;
	private static final String FEHLER_SUCHE = "Die Veranstaltungen konnten nicht geladen werden.";
	private static final String DEVICE_NAME = Build.MODEL;
	private static final String ANDROID_VERSION = Build.VERSION.RELEASE;
	/**
	 * Device model, Android release and app version, sent with every search as the URL-encoded
	 * client parameter.
	 */
	private static final String USER_AGENT = DEVICE_NAME + ", Android "
			+ ANDROID_VERSION + ", AppVersion 2.4.0";
	/**
	 * Static, so it is shared by all instances; it is handed to the download task in onCreateView
	 * and read while parsing to set each event's json flag.
	 */
	public static JSONObject activeAerztekammern;
	private ArrayAdapter<CharSequence> adapter;
	private TextView tvAktAnzVer;

	public FobiSucheFragment()
	{
		// Without this the fragment would not take part in the options menu, so
		// onCreateOptionsMenu would never be called.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Fragment Layout einbinden
		View view = inflater.inflate(R.layout.fobi_suche_fragment, container, false);

		// Moegliche Views initalisieren
		initializeViews(view);

		// Datumsformat
		dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
		// Started on every view creation and given the static field; the parser below checks that
		// field for null before using it.
		DownloadActiveAerztekammerAsJsonTask downloadActiveAerztekammerAsJsonTask = new DownloadActiveAerztekammerAsJsonTask();
		downloadActiveAerztekammerAsJsonTask.execute(activeAerztekammern);
		// Aktuelles Datum für die Voreinstellung der Daten
		Calendar calendar = Calendar.getInstance();
		pYear = calendar.get(Calendar.YEAR);
		pMonth = calendar.get(Calendar.MONTH);
		pDay = calendar.get(Calendar.DAY_OF_MONTH);
		buttonid = 0;
		// Falls alte Daten vorhanden sind wieder einfüllen
		if (savedInstanceState != null)
		{
			mEditTextSuchbegriff.setText(savedInstanceState.getString(STATE_SUCHBEGRIFF));
			mEditTextOrt.setText(savedInstanceState.getString(STATE_ORT));
		}
		return view;

	}

	/**
	 * Moegliche Views initalisieren
	 *
	 * @param view
	 */
	private void initializeViews(View view)
	{
		mEditTextSuchbegriff = view.findViewById(R.id.editTextSuchbegriff);
		mEditTextOrt = view.findViewById(R.id.editTextOrt);
		mSpinnerUmkreis = view.findViewById(R.id.spinnerUmkreis);
		mSpinnerKategorien = view.findViewById(R.id.spinnerKategorie);
		// The Umkreis and Kategorie spinners are filled from string-array resources, and their
		// first entries are the placeholder texts that buildQueryString skips.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.array_umkreis, android.R.layout.simple_spinner_dropdown_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerUmkreis.setAdapter(adapter);
		adapter = ArrayAdapter.createFromResource(getContext(), R.array.array_kategorien, android.R.layout.simple_spinner_dropdown_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerKategorien.setAdapter(adapter);

		mEditTextDatumVon = view.findViewById(R.id.editTextDatumVon);
		// With no input type the soft keyboard stays hidden, so a tap only reaches onClick, which
		// opens the matching date dialog.
		mEditTextDatumVon.setInputType(InputType.TYPE_NULL);
		mEditTextDatumVon.setOnClickListener(this);

		mEditTextDatumBis = view.findViewById(R.id.editTextDatumBis);
		mEditTextDatumBis.setInputType(InputType.TYPE_NULL);
		mEditTextDatumBis.setOnClickListener(this);

		// Both dialogs open on today's date.
		final Calendar calendar = Calendar.getInstance();
		datePickerDialogDatumVon = new DatePickerDialog(getContext(), R.style.MaterialDatePickerTheme, new DatePickerDialog.OnDateSetListener()
		{

			@Override
			public void onDateSet(DatePicker v, int year, int month, int day)
			{
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, month, day);
				pYear = year;
				// The picker's month is zero-based, so March arrives as 2 and is stored as 3 in
				// pMonth.
				pMonth = month + 1;
				pDay = day;
				mEditTextDatumVon.setText(dateFormatter.format(calendar.getTime()));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		datePickerDialogDatumBis = new DatePickerDialog(getContext(), R.style.MaterialDatePickerTheme, new DatePickerDialog.OnDateSetListener()
		{

			@Override
			public void onDateSet(DatePicker v, int year, int month, int day)
			{
				Calendar calendar = Calendar.getInstance();
				// Calendar.set takes the zero-based month, so the picker's value is passed
				// unchanged; only pMonth is shifted by one.
				calendar.set(year, month, day);
				pYear = year;
				pMonth = month + 1;
				pDay = day;
				mEditTextDatumBis.setText(dateFormatter.format(calendar.getTime()));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		mButtonFelderLeeren = view.findViewById(R.id.buttonFelderLeeren);
		mButtonFelderLeeren.setOnClickListener(this);
		mButtonSuchen = view.findViewById(R.id.buttonSuchen);
		mButtonSuchen.setOnClickListener(this);
		tvAktAnzVer = view.findViewById(R.id.textViewAktAnzVer);
		// The count download starts as soon as the views exist and updates tvAktAnzVer when it
		// finishes.
		new AnzahlVeranstaltungenDownloadTask().execute();
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Menu Layout einfuegen
		inflater.inflate(R.menu.fobi_suche_option_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Karte oeffnen
			case R.id.menuItemKarte:
				Intent i = new Intent(getContext(),KarteActivity.class);
				// With CLEAR_TOP, an existing KarteActivity in the task is brought forward and the
				// activities above it are closed instead of stacking a new copy.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches on view id; the two buttons and both date fields are registered with this
		// listener in initializeViews.
		switch (v.getId())
		{
			case R.id.buttonSuchen:
				buttonSuchenOnClickHandler();
				break;
			case R.id.buttonFelderLeeren:
				buttonFelderLeerenOnClickHandler();
				break;
			case R.id.editTextDatumVon:
				datePickerDialogDatumVon.show();
				break;
			case R.id.editTextDatumBis:
				datePickerDialogDatumBis.show();
				break;
		}
	}

	private void buttonSuchenOnClickHandler()
	{
		hideKeyboard();
		// The URL is built from the fields at click time and the list is reset before the task
		// runs, since the task reads both fields.
		requestUrl = Constants.urlFobiSuche() + buildQueryString();
		alleVeranstaltungen = new ArrayList<VeranstaltungModelSuche>();

		// When offline only a toast is shown; no task starts and no progress dialog opens.
		if (NetworkConnection.isAvailable(getContext()))
		{
			// Indeterminate and not cancelable; it is dismissed at the end of the task's
			// doInBackground.
			mProgressDialog = ProgressDialog.show(getContext(), "", "Laden...", true, false);
			VeranstaltungenDownloadTask veranstaltungenDownloadTask = new VeranstaltungenDownloadTask();
			veranstaltungenDownloadTask.execute();
		}
		else
		{
			Toast.makeText(getContext(), "Keine Internet verfügbar.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Baut die Parameter der Suchanfrage aus den Eingabefeldern zusammen.
	 */
	private String buildQueryString()
	{
		// Each parameter is prefixed with "&" and appended directly to the base URL from
		// Constants; an empty field or a placeholder spinner entry adds nothing.
		String queryString = "";
		try
		{
			if (!mEditTextSuchbegriff.getText().toString().equals(""))
			{
				queryString = "&suchbegriff=" + URLEncoder.encode(mEditTextSuchbegriff.getText().toString(), "UTF-8");
			}
			if (!mEditTextOrt.getText().toString().equals(""))
			{
				queryString += "&ort=" + URLEncoder.encode(mEditTextOrt.getText().toString(), "UTF-8");
			}
			if (!mSpinnerUmkreis.getSelectedItem().toString().equals("Umkreis"))
			{
				String umkreis = URLEncoder.encode(mSpinnerUmkreis.getSelectedItem().toString(), "UTF-8");
				// URL encoding turns a space into "+", so a selection such as "25 Km" becomes
				// "25+Km"; indexOf("Km") is 3, minus 1 gives 2, and substring(0, 2) sends "25".
				queryString += "&umkreis=" + umkreis.substring(0, umkreis.indexOf("Km") - 1);
			}
			if (!mSpinnerKategorien.getSelectedItem().toString().equals("Alle Kategorien"))
			{
				// Only the first character of the encoded category text is sent, for example "A"
				// for an entry starting with "A".
				queryString += "&kategorie=" + URLEncoder.encode(mSpinnerKategorien.getSelectedItem().toString(), "UTF-8").charAt(0);
			}
			// "Datum" is the field's text until a date is picked, and "" after the fields were cleared.
			if (!mEditTextDatumVon.getText().toString().equals("Datum") && !mEditTextDatumVon.getText().toString().isEmpty())
			{
				// The field holds dd.MM.yyyy text written by the date listener; DateFormater
				// converts it before encoding.
				queryString += "&von=" + URLEncoder.encode(DateFormater.dateToIsoDate(mEditTextDatumVon.getText().toString()), "UTF-8");
			}
			if (!mEditTextDatumBis.getText().toString().equals("Datum") && !mEditTextDatumBis.getText().toString().isEmpty())
			{
				queryString += "&bis=" + URLEncoder.encode(DateFormater.dateToIsoDate(mEditTextDatumBis.getText().toString()), "UTF-8");
			}
			// The client parameter is always added, so even with every filter empty the query
			// carries this one parameter.
			queryString += "&client=" + URLEncoder.encode(USER_AGENT, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// On an encoding error the parameters built so far are returned.
			e.printStackTrace();
		}
		return queryString;
	}

	private void buttonFelderLeerenOnClickHandler()
	{
		mEditTextSuchbegriff.setText("");
		mEditTextOrt.setText("");
		// Position 0 is the placeholder entry, which buildQueryString leaves out of the query.
		mSpinnerUmkreis.setSelection(0);
		mSpinnerKategorien.setSelection(0);
		mEditTextDatumVon.setText("");
		mEditTextDatumBis.setText("");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putString(STATE_ORT, mEditTextOrt.getText().toString());
		savedInstanceState.putString(STATE_SUCHBEGRIFF, mEditTextSuchbegriff.getText().toString());
		super.onSaveInstanceState(savedInstanceState);
	}

	private class AnzahlVeranstaltungenDownloadTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				// Reset first, so a failed or non-200 request leaves it empty and onPostExecute
				// keeps the existing label.
				anzVeranstaltungen = "";
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(Constants.urlFobiSucheAnzahlVeranstaltungen());
				HttpResponse response = httpclient.execute(httpPost);
				// The response body is read only for status 200; the lines are joined without
				// separators into the count text.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String responseLine = null;
					while ((responseLine = in.readLine()) != null)
					{
						anzVeranstaltungen += responseLine;
					}
					Log.i("getAnzVeranstaltungen", anzVeranstaltungen);
				}
			}
			catch (ClientProtocolException e)
			{
				Log.i("HTTPS GetAnz1", "ClientProtocolException");
				e.printStackTrace();
			}
			catch (IOException e)
			{
				Log.i("HTTPS GetAnz2", "IOException");
				e.printStackTrace();
			}
			// The result travels through the anzVeranstaltungen field, so the return value is
			// unused.
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the UI thread; with no count the label text set by the layout stays.
			if (!anzVeranstaltungen.equals(""))
			{
				tvAktAnzVer.setText("Aktuell " + anzVeranstaltungen + " Veranstaltungen");
			}
		}
	}

	private class VeranstaltungenDownloadTask extends AsyncTask<String, Void, Bitmap>
	{
		/** The snackbar text when no result list is opened. */
		private String meldung;

		@Override
		protected Bitmap doInBackground(String... params)
		{
			HttpClient httpclient = new DefaultHttpClient();
			try
			{
				// Reads requestUrl from the fragment, so the field must be set before execute().
				HttpPost httpPost = new HttpPost(requestUrl);

				HttpResponse response = httpclient.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String responseLine = null;
					// A fresh buffer per run; lines are appended without line breaks before the
					// text is parsed as XML.
					responseString = new StringBuffer("");
					while ((responseLine = in.readLine()) != null)
					{
						responseString.append(responseLine);
					}
					try
					{
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						// Entitaeten aus der Serverantwort nicht aufloesen
						dbf.setExpandEntityReferences(false);
						DocumentBuilder db = dbf.newDocumentBuilder();
						InputSource is = new InputSource();
						is.setCharacterStream(new StringReader(responseString.toString()));
						Document doc = db.parse(is);

						// Each "veranstaltung" element becomes one model; for every field the
						// first descendant with that tag name supplies the text.
						NodeList nodes = doc.getElementsByTagName("veranstaltung");

						for (int i = 0; i < nodes.getLength(); i++)
						{
							Element element = (Element) nodes.item(i);
							veranstaltung = new VeranstaltungModelSuche();
							NodeList name = element.getElementsByTagName("vnr");
							Element line = (Element) name.item(0);
							veranstaltung.setVnr(line.getTextContent());

							name = element.getElementsByTagName("kategorie");
							line = (Element) name.item(0);
							veranstaltung.setKategorie(line.getTextContent());

							name = element.getElementsByTagName("kuerzel");
							line = (Element) name.item(0);
							veranstaltung.setKuerzel(line.getTextContent());

							name = element.getElementsByTagName("name");
							line = (Element) name.item(0);
							veranstaltung.setName(line.getTextContent());

							name = element.getElementsByTagName("url");
							line = (Element) name.item(0);
							veranstaltung.setUrl(line.getTextContent());

							name = element.getElementsByTagName("titel");
							line = (Element) name.item(0);
							veranstaltung.setTitel(line.getTextContent());

							name = element.getElementsByTagName("ort");
							line = (Element) name.item(0);
							veranstaltung.setOrt(line.getTextContent());

							name = element.getElementsByTagName("beginn");
							line = (Element) name.item(0);
							// Beginn and Ende are converted from the server's ISO form by
							// DateFormater before being stored.
							veranstaltung.setBeginn(DateFormater.isoDateToDate(line.getTextContent()));

							name = element.getElementsByTagName("ende");
							line = (Element) name.item(0);
							veranstaltung.setEnde(DateFormater.isoDateToDate(line.getTextContent()));


							name = element.getElementsByTagName("punkte");
							line = (Element) name.item(0);
							veranstaltung.setPunkte(line.getTextContent());
							// Characters 3 to 5 of the Vnr, the same slice used below as the key
							// into activeAerztekammern.
							Log.i("TEST VNR", "subVnr: " + veranstaltung.getVnr().substring(3, 6));
							try
							{

								if (activeAerztekammern != null && veranstaltung != null && veranstaltung.getVnr() != null)
								{

									// JSONObject.get throws JSONException when the key is missing,
									// which jumps to the catch and sets the flag to false.
									Log.i("SucheVnr Json Value", "bool: " + activeAerztekammern.get(veranstaltung.getVnr().substring(3, 6)));
								}
								// Reached when the lookup succeeds or is skipped because the map
								// or Vnr is null; in both cases the flag is true.
								veranstaltung.setJson(true);
							}
							catch (JSONException e)
							{
								veranstaltung.setJson(false);
								Log.i("SucheVnr Json Value", "FEHLER");
							}
							alleVeranstaltungen.add(veranstaltung);
						}
					}
					catch (ParserConfigurationException e)
					{
						// Parse errors keep the events already added but set the error message,
						// which wins in onPostExecute.
						Log.i("ParserConfigurationEx", e.getMessage());
						meldung = FEHLER_SUCHE;
					}
					catch (SAXException e)
					{
						Log.i("SucheVNR SAXException", e.getMessage());
						meldung = FEHLER_SUCHE;
					}

					Log.i("HTTPS getStatusLine", response.getStatusLine().toString());
					Log.i("Anz. Veranstaltungen", "Anz: " + alleVeranstaltungen.size());
					// The "nothing found" text is set only when no error message is already set; a
					// non-200 status sets neither, so onPostExecute then does nothing.
					if (alleVeranstaltungen.size() == 0 && meldung == null)
					{
						meldung = "Keine Veranstaltung gefunden.";
					}
				}
			}
			catch (ClientProtocolException e)
			{
				Log.i("HTTPS Antwort1", "ClientProtocolException");
				e.printStackTrace();
				meldung = FEHLER_SUCHE;
			}
			catch (IOException e)
			{
				Log.i("HTTPS Antwort2", "IOException");
				e.printStackTrace();
				meldung = FEHLER_SUCHE;
			}
			finally
			{
				// Runs whether the request succeeded or threw, releasing the client's connections.
				httpclient.getConnectionManager().shutdown();
			}
			// Reached after success and after caught network errors, so the progress dialog from
			// the click handler closes in both cases.
			mProgressDialog.dismiss();
			return null;
		}

		/**
		 * Opens the results or shows the snackbar on the main thread, where screens may change; a
		 * search screen that was left opens nothing.
		 */
		@Override
		protected void onPostExecute(Bitmap result)
		{
			// An error or "nothing found" message takes precedence, and no result screen opens.
			if (meldung != null)
			{
				EventBus.getDefault().post(new SnackbarEvent(meldung));
			}
			else if (alleVeranstaltungen.size() > 0 && getActivity() != null)
			{
				Bundle args = new Bundle();
				// The list and the URL go to the result fragment in its arguments; the list is
				// stored as Serializable.
				args.putSerializable("alleVeranstaltungen", alleVeranstaltungen);
				args.putString("url", requestUrl);
				FobiSucheResultFragment resultFragment = new FobiSucheResultFragment();
				((MainActivity) getActivity()).startFragment(
						new FragmentIntent("fragmentFobiSucheResult", resultFragment).setArgs(args).createNewInstance(true)
				);
			}
		}

		@Override
		protected void onPreExecute()
		{
			// Only logs; the progress dialog is already shown by the click handler before
			// execute().
			Log.i("Async-onPreExecute", "onPreExecute Called");
		}

	}
}
