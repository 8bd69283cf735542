/*
 * Lets the user unlock the point account by scanning an access code. When the view is created it
 * shows one instruction line and starts RequestTask, which loads a list of chamber names as JSON
 * into the second list. The floating button opens the ZXing scanner; the result comes back in
 * onActivityResult, which turns down codes with a given prefix locally and otherwise, when a
 * network is available, hands the code to ValidateTokenTask. Only a 200 reply stores the code
 * under "Token" in the "PUNKTE_TOKEN" preferences and opens a new PunktekontoFragment.
 */
package de.solrera.fobi.domain.punktekonto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.solrera.fobi.BaseFragment;
import de.solrera.fobi.Constants;
import de.solrera.fobi.FragmentIntent;
import de.solrera.fobi.MainActivity;
import de.solrera.fobi.R;
import de.solrera.fobi.util.HttpConnection;
import de.solrera.fobi.util.NetworkConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PunktekontoFreischaltenFragment extends BaseFragment implements View.OnClickListener {

	private ListView mListViewSchritte;
	private ListView mListViewAerztekammern;
	private ProgressDialog progressDialog;
	/**
	 * Filled by RequestTask with the names from the JSON array and created anew on each response.
	 */
	ArrayList listAerztekammern;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.punktekonto_freischalten_fragment, container, false);
		initializeViews(view);

		return view;
	}

	private void initializeViews(View view) {

		mListViewSchritte = view.findViewById(R.id.listViewSchritte);
		mListViewAerztekammern = view.findViewById(R.id.listViewKammern);

		// Schritte anzeigen
		String[] schritte = new String[] {
			"Scannen Sie Ihren Zugangscode (nicht die EFN) ein.\nDiesen erhalten Sie von Ihrer \u00c4rztekammer" };
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
				getContext(), android.R.layout.simple_list_item_1, schritte);
		mListViewSchritte.setAdapter(arrayAdapter);

		// Kammern listen
		loadListAerztekammern();

		FloatingActionButton buttonScannen = view.findViewById(R.id.buttonScannen);
		buttonScannen.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the scan button is handled; any other view does nothing.
		switch (v.getId()) {
			case R.id.buttonScannen:
				scanZugangscode();
				break;
		}
	}

	private void scanZugangscode() {
		// forSupportFragment sends the scanner result to this fragment's onActivityResult rather
		// than to the activity's.
		IntentIntegrator intentIntegrator = IntentIntegrator.forSupportFragment(this);
		intentIntegrator.initiateScan();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A null result means the activity result did not come from the scanner; null contents
		// mean the scan was cancelled.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null && scanResult.getContents() != null) {
			String token = scanResult.getContents();
			// The scanned access code is a secret and stays out of the log.
			Log.i(getClass().getSimpleName(), "onActivityResult(): Zugangscode gescannt");
			// Codes with this prefix are refused here with a message and are never sent to the
			// server.
			if (token != null && token.startsWith("80276")) {
				Toast.makeText(getContext(), "Der Zugangscode ist nicht Ihre EFN. Bitte scannen Sie den Zugangscode zur Freischaltung des Punktekontos.", Toast.LENGTH_LONG).show();
				return;
			}

			// Validation runs only with a network; otherwise the scanned code is dropped and the
			// user has to scan again.
			if (NetworkConnection.isAvailable(getContext())) {
				new ValidateTokenTask().execute(token);
			} else {
				Toast.makeText(getContext(), "Keine Internet verf\u00fcgbar.", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			Toast.makeText(getContext(), "Kein Barcode gescannt!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts the background request when the view is built; without a network only a toast appears
	 * and the chamber list stays empty.
	 */
	public void loadListAerztekammern() {

			if (NetworkConnection.isAvailable(getContext())) {
				new RequestTask().execute(Constants.urlPunktekontoActiveAerztekammer());
			} else {
				Toast.makeText(getContext(), "Keine Internet verf\u00fcgbar.", Toast.LENGTH_SHORT).show();
			}
	}

	class ValidateTokenTask extends AsyncTask<String, Void, Void> {

		/**
		 * Per-task state: the background step sets httpConnection and token, and onPostExecute
		 * reads them on the UI thread.
		 */
		HttpConnection httpConnection = new HttpConnection();
		String token = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(getContext(), null, "Token pr\u00fcfen ...");
		}

		@Override
		protected Void doInBackground(String... args) {
			// Get the token.
			token = args[0];
			// The code follows the base URL directly and is marked as scanned.
			String urlString = Constants.urlPunktekontoValidate() + token + "&scanned=true";
			httpConnection.sendGET(urlString);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Status:200 - Token ist gueltig.
			if (httpConnection.statusCode == HttpURLConnection.HTTP_OK) {
				// Store the token in shared prefs.
				SharedPreferences prefs = getActivity().getSharedPreferences("PUNKTE_TOKEN", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// commit writes synchronously, so the token is stored before the next screen is
				// started.
				editor.putString("Token", token);
				editor.commit();
				// Show list of veranstaltungen if token is valid
				((MainActivity) getActivity()).startFragment(
					new FragmentIntent(
						"fragmentPunktekonto",
						new PunktekontoFragment()
				).createNewInstance(true));
				// Show message to confirm the token is saved.
				Toast.makeText(getContext(), "Token gespeichert.", Toast.LENGTH_SHORT).show();
			} else {
				// Show error message if the token is invalid.
				Toast.makeText(getContext(), "Ung\u00fcltiger Token!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class RequestTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			// Returns the body text on status 200; any other status closes the response and throws
			// an IOException, which the catch turns into a null result, as with network errors.
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = null;
			try {
				response = httpclient.execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else{
					//Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				//TODO Handle problems..
				e.printStackTrace();
			} catch (IOException e) {
				//TODO Handle problems..
				e.printStackTrace();
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A null or malformed body fails here and is caught, and the chamber list stays as
				// it was.
				JSONObject obj = new JSONObject(result);
				listAerztekammern = new ArrayList();
				// The names are added in array order, and the list view gets an adapter over the
				// list.
				for(int i=0;i< obj.getJSONArray("\u00c4rztekammer").length();i++){
					listAerztekammern.add(obj.getJSONArray("\u00c4rztekammer").getString(i));
					ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
							getContext(), android.R.layout.simple_list_item_1, listAerztekammern);
					mListViewAerztekammern.setAdapter(arrayAdapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class RequestTaskToken extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			// Same request logic as RequestTask: the body on 200, null in every other case.
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = null;
			try {
				response = httpclient.execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else{
					//Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				//TODO Handle problems..
				e.printStackTrace();
			} catch (IOException e) {
				//TODO Handle problems..
				e.printStackTrace();
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only logs the body; nothing is parsed or shown.
			Log.i("TokenValidation", result);
		}
	}
}
