/*
 * Shows one event's number, password, e-mail and participant count, and on a button press sends
 * its participants as an XML report to the server from Constants.urlEiv(). The XML is built from
 * the database, saved to a private file and read back, and that file is then posted as a multipart
 * form with Basic credentials in an AsyncTask. The outcome is mapped to a German message in the
 * static infoText, which onPostExecute shows as a Toast; on success the first ten characters of
 * the event number go to usage statistics.
 */
package de.solrera.fobi.domain.verantaltungen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import de.solrera.fobi.BaseFragment;
import de.solrera.fobi.Constants;
import de.solrera.fobi.ListViewItem2Adapter;
import de.solrera.fobi.ListViewItemModel;
import de.solrera.fobi.R;
import de.solrera.fobi.db.DatabaseHelper;
import de.solrera.fobi.domain.teilnehmer.TeilnehmerModel;
import de.solrera.fobi.util.HttpsConnection;
import de.solrera.fobi.util.NetworkConnection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

public class VeranstaltungSendenFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Set in onAttach and used for the final Toast.
	 */
	Activity mActivity;
	/**
	 * Filled by buildXml, then replaced by the text read back from the file.
	 */
	String xml;
	String meldeart, url;
	private Dateisystem dateisystem;
	Button btn_senden;
	ProgressDialog progressDlg;
	/**
	 * Loaded in initializeViews; it supplies the number and e-mail for the XML and the number and
	 * password for the form fields and credentials.
	 */
	private VeranstaltungModelDB veranstaltung;
	public DatabaseHelper dbManager;

	private ArrayList<ListViewItemModel> mList;
	private ListViewItem2Adapter mAdapter;
	private RadioGroup radioMeldeartGroup;
	private ListView mListView;
	View mRootView;
	Button mButtonVeranstaltungSenden;
	public String mCurrentVNR;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		url = Constants.urlEiv();

		mRootView = inflater.inflate(R.layout.veranstaltung_senden_fragment, container, false);
		// initializeViews must run first: it reads mCurrentVNR from the arguments and finds
		// mListView, and loadVeranstaltung needs both.
		initializeViews();
		loadVeranstaltung();

		// Replaces the DatabaseHelper that initializeViews already created.
		dbManager = new DatabaseHelper(getContext());

		return mRootView;
	}

	private void loadVeranstaltung() {
		DatabaseHelper dbHelper = new DatabaseHelper(getContext());
		// This local shadows the field of the same name and is a separate load of the same event.
		VeranstaltungModelDB veranstaltung = dbHelper.loadVeranstaltungByVnr(mCurrentVNR);
		List<TeilnehmerModel> teilnehmerList = dbHelper.loadTeilnehmerByVnr(mCurrentVNR);

		mList = new ArrayList<>();
		mList.add(new ListViewItemModel(100).data1("VNR").data2(veranstaltung.getVnr()));
		mList.add(new ListViewItemModel(200).data1("VNR-Passwort").data2(veranstaltung.getPasswort()));
		mList.add(new ListViewItemModel(300).data1("E-Mail-Adresse").data2(veranstaltung.getEmail()));
		// Counts every participant, including those without an EFN, so it can exceed the
		// Teilnehmeranzahl that buildXml writes.
		mList.add(new ListViewItemModel(400).data1("Teilnehmer").data2(String.valueOf(teilnehmerList.size())));

		mAdapter = new ListViewItem2Adapter(getContext(), mList);
		mListView.setAdapter(mAdapter);
	}

	private void initializeViews() {

		mListView = mRootView.findViewById(R.id.listView);

		btn_senden = mRootView.findViewById(R.id.buttonVerSenden);

		btn_senden.setOnClickListener(this);

		Bundle b = getArguments();
		// The fragment needs an argument bundle with "VNR"; without a bundle getArguments returns
		// null and this line throws a NullPointerException.
		mCurrentVNR = b.getString("VNR");
		dbManager = new DatabaseHelper(getContext());
		veranstaltung = dbManager.loadVeranstaltungByVnr(mCurrentVNR);

		dateisystem = new Dateisystem();
		// The file lies in an app-private directory, and the same path is used for every send from
		// this screen.
		dateisystem.verzeichnis = getActivity().getDir(dateisystem.VERZEICHNISNAME, Context.MODE_PRIVATE);
		dateisystem.datei = new File(dateisystem.verzeichnis, dateisystem.DATEINAME);

		// Fixed to "N" here; buildXml writes it as the Meldungsart element.
		meldeart = "N";
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonVerSenden: {
				veranstaltungsdatenSenden();
			}
			break;
			default:
				break;
		}
	}

	private void veranstaltungsdatenSenden() {
		// The upload sends the file dateisystem.datei, not the xml string, so the file must be
		// written before XmlUploader starts. If writing fails, nothing is sent, since the file may
		// hold an older or partial event.
		buildXml();

		try {
			dateisystem.dateiSpeichern(xml);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getContext(), "Die Veranstaltung konnte nicht gespeichert werden.", Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			// If reading back fails, xml keeps the freshly built text; the upload uses the file
			// either way.
			xml = dateisystem.dateiLesen();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(NetworkConnection.isAvailable(getContext())){
			// nur wenn Internet Verbindung besteht, senden
			progressDlg = ProgressDialog.show(getContext(), "", "Laden...", true, false);
			new XmlUploader().execute(url);
		}else{
			// kein Internet -> kein Senden
			Toast toast = Toast.makeText(getContext(), "Keine Internet verfügbar.", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	private class XmlUploader extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... arg0) {
			OkHttpClient client;

			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			// OkHttp calls authenticate only after the server answers with an authentication
			// challenge; the request is then repeated with a Basic header built from the event
			// number and password.
			builder.authenticator(new Authenticator() {
				public Request authenticate(Route route, Response response) throws IOException {
					String credential = Credentials.basic(veranstaltung.getVnr(), veranstaltung.getPasswort());
					return response.request().newBuilder().header("Authorization", credential).build();
				}
			});
			client = builder.build();
			try {
				MultipartBody requestBody;

				final MediaType MEDIA_TYPE = MediaType.parse("application/octet-stream");
				// Three form parts: vnr, passwd, and the saved file as myFile under a fixed file
				// name.
				requestBody = new MultipartBody.Builder()
						.setType(MultipartBody.FORM)
						.addFormDataPart("vnr", veranstaltung.getVnr())
						.addFormDataPart("passwd", veranstaltung.getPasswort())
						.addFormDataPart("myFile", "EIV-UPLOAD-ANDROID.XML", RequestBody.create(MEDIA_TYPE, dateisystem.datei))
						.build();

				Request request = new Request.Builder()
						.url(url)
						.post(requestBody)
						.build();

				// A blocking call, allowed here because doInBackground runs off the main thread.
				Response response = client.newCall(request).execute();
				// The reply is sorted by substring matches on the server's German messages, and
				// the first match wins. A reply that matches none counts as an unknown error.
				String meldung = response.body().string();

				// Prüfung des beigefügten Validierungsprotokolls
				if (meldung.contains("wurde erfolgreich")) {
					infoText = "Die Veranstaltung wurde erfolgreich übertragen.";
					//Statistiken senden
					logVNRStatistics(veranstaltung.getVnr());
				} else if (meldung.contains("Veranstaltung ist abgelaufen")) {
					infoText = "Die Veranstaltung ist abgelaufen.";
				} else if (meldung.contains("Veranstaltung ist unbekannt")) {
					infoText = "Die VNR ist unbekannt.";
				} else if (meldung.contains("Passwort ist falsch")) {
					// The message shown to the user includes the password that was sent.
					infoText = "Das Passwort " + veranstaltung.getPasswort() + " ist falsch.";
				} else {
					infoText = "Es ist ein unbekannter Fehler aufgetreten.";
				}
				Log.i("Antwort Meldung", "Meldung: " + meldung);

			} catch (Exception e) {
				Log.i("HTTPS Antwort SendenActivity", "ClientProtocolException");
				// Any failure, including network errors, the body read or the statistics call,
				// ends here and replaces any message set earlier in the try.
				infoText = "Die Veranstaltung konnte nicht gesendet werden. Fehler: " + e.getMessage();
				e.printStackTrace();
			} finally {
				progressDlg.dismiss();
			}

			// The result carries nothing; onPostExecute reads infoText instead.
			return null;
		}

		protected void onPreExecute() {
			Log.i("Async-onPreExecute", "onPreExecute Called");
		}

		/**
		 * Runs on the main thread after doInBackground, whatever message it left.
		 */
		protected void onPostExecute(Bitmap result) {
			Log.i("Async-onPostExecute VNR gesendet", "onPostExecute Called: response empfangen");

			// mActivity stays set after the screen was left, when getContext() is null.
			Toast toast = Toast.makeText(mActivity, infoText, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Participants with an empty EFN are left out and counted in efncount, so Teilnehmeranzahl
	 * matches the number of Teilnehmer elements: five participants with two empty EFNs give three
	 * elements and Teilnehmeranzahl 3. Every element is written with base points J, the two other
	 * point flags N and speaker points 0.
	 */
	public void buildXml() {
		List<TeilnehmerModel> teilnehmerList = dbManager.loadTeilnehmerByVnr(mCurrentVNR); // die Teilnehmer der eingeschalten Veranstaltung

		String teilnehmerXML = ""; int efncount = 0; // "" weil sonst der String mit null beginnt
		for (TeilnehmerModel teilnehmer : teilnehmerList) {
			// getEfn must not return null, or isEmpty throws.
			if (!teilnehmer.getEfn().isEmpty()) {
				teilnehmerXML +=
						"<Teilnehmer>" +
								"<EFN>" + teilnehmer.getEfn() + "</EFN>" +
								"<Punkte_Basis_JN>J</Punkte_Basis_JN>" +
								"<Punkte_Zusatz_Lernkontrolle_JN>N</Punkte_Zusatz_Lernkontrolle_JN>" +
								"<Punkte_Interaktivitaet_JN>N</Punkte_Interaktivitaet_JN>" +
								"<Punkte_Referent>0</Punkte_Referent>" +
								"</Teilnehmer>";

			}else{
				efncount++;
			}

		}

		// Element order is VNR, Meldungsart, Teilnehmeranzahl, an optional EMAIL, then the
		// participants.
		xml =
				"<?xml version=\"1.0\" encoding=\"iso-8859-15\" standalone=\"no\"?>" +
						"<Veranstaltung xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"eiv-punktemeldung.xsd\">" +
						"<VNR>" + veranstaltung.getVnr() + "</VNR>" +
						"<Meldungsart>" + meldeart + "</Meldungsart>" +
						"<Teilnehmeranzahl>" + (teilnehmerList.size() - efncount) + "</Teilnehmeranzahl>";
		// getEmail must not be null; the no-argument constructor of the model sets it to "".
		if (!veranstaltung.getEmail().equals("")) {
			// E-Mail-Element nur, wenn eine E-Mail-Adresse angegeben wurde
			xml +=
					"<EMAIL>" + veranstaltung.getEmail() + "</EMAIL>" +
							teilnehmerXML +
							"</Veranstaltung>";
		} else {
			xml += teilnehmerXML + "</Veranstaltung>";
		}
	}

	/**
	 * Static, so it is shared by all instances; every upload sets it anew.
	 */
	static String infoText = "";

	// meldet die ersten 10 Zeichen der VNR zur Nutzungsstatistik
	public void logVNRStatistics(String vnrString) {
		// An event number shorter than ten characters makes substring throw; called from
		// doInBackground, that exception is caught there and the success text is replaced by the
		// error text.
		vnrString = vnrString.substring(0, 10);
		new HttpsConnection(vnrString).execute();
	}

	/**
	 * Every check is delegated to the default HttpsURLConnection hostname verifier.
	 */
	static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		// Delegates each hostname and session to the platform default verifier.
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
}
