package de.solrera.fobi.domain.efn;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import de.greenrobot.event.EventBus;
import de.solrera.fobi.BaseFragment;
import de.solrera.fobi.Constants;
import de.solrera.fobi.FragmentIntent;
import de.solrera.fobi.MainActivity;
import de.solrera.fobi.R;
import de.solrera.fobi.SharedPreferencesManager;
import de.solrera.fobi.domain.verantaltungen.SnackbarEvent;
import de.solrera.fobi.util.LuhnAlgorithmus;
import de.solrera.fobi.util.NetworkConnection;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * EfnDatenFragment
 * Hier können die EFN-Daten eingetragen und geändert werden.
 */
public class EfnDatenFragment extends BaseFragment {

    EditText mTextEditEfn;
    EditText mTextEditTitel;
    EditText mTextEditVorname;
    EditText mTextEditNachname;
    EditText mTextEditEmail;
    TextInputLayout mTextInputLayoutEfn;
    TextInputLayout mTextInputLayoutEmail;
    FloatingActionButton floatingActionButton;
    EfnDatenFragmentHelper helper;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.efn_daten_fragment, container, false);
        initializeViews(view);

        // The helper reads the preferences once here. reloadBarcodeData must be called after
        // saving, or the barcode content uses the old values.
        helper = new EfnDatenFragmentHelper(getActivity());

        return view;
    }

    private void initializeViews(View view) {

        // EFN-Feidfeld
        mTextEditEfn = view.findViewById(R.id.editTextEfn);
        mTextInputLayoutEfn = view.findViewById(R.id.textInputLayoutEfn);
        mTextEditEfn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Ob EFN gültig ist wird geprüft, sobald der Fokus vom Feld verschwindet
                    efnOnChangeHandler();
                }
            }
        });
        mTextEditTitel = view.findViewById(R.id.editTextTitel);
        mTextEditVorname = view.findViewById(R.id.editTextVorname);
        mTextEditNachname = view.findViewById(R.id.editTextNachname);
        mTextEditEmail = view.findViewById(R.id.editTextEmail);
        mTextInputLayoutEmail = view.findViewById(R.id.textInputLayoutEmail);

        floatingActionButton = view.findViewById(R.id.floatingActionButton);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingActionButtonOnClickHandler();
            }
        });

        // The fields are refilled from the saved preferences each time the view is created, so
        // edits that were never saved are discarded.
        refreshView();
    }

    private void refreshView() {
        // Lade Daten aus SharedPreferences und zeige sie in der View an
        SharedPreferencesManager spManager = new SharedPreferencesManager(getContext());
        BarcodeDataModel barcodeData = spManager.getBarcodeDataPreferences();

        mTextEditEfn.setText(barcodeData.efn);
        mTextEditTitel.setText(barcodeData.titel);
        mTextEditVorname.setText(barcodeData.vorname);
        mTextEditNachname.setText(barcodeData.nachname);
        mTextEditEmail.setText(barcodeData.email);
    }

    /**
     * Wenn der EFN-TextEdit-Feld verlassen wird, wird die EFN überprüft
     */
    private void efnOnChangeHandler() {
        // Wenn Fokus vom EFN-Feld verschwindet wird geprüft, ob EFN gültig ist und Fehler Hinweis wird angezeigt
        if (isValidEFN()) {
            // Entferne Fehlerunterschrift vom EFN-Feld
            mTextInputLayoutEfn.setError(null);
        } else {
            // Unter Eingabefeld wird Fehlerhinweis ergänzt
            mTextInputLayoutEfn.setError("Keine gültige EFN!");
        }
    }

    /**
     * Der Button zum Starten des Updaten der EFN-Daten wird gedrückt.
     * Führt die Validierung durch und lädt im Anschluss die neuen Barcodes herunter
     */
    public void floatingActionButtonOnClickHandler() {
        // Schließe Tastatur
        hideKeyboard();

        // Validiere EFN, Email
        if (!validate()) {
            // Validierung fehlgeschlagen
            return;
        }

        // Speicher Eintragsdaten in SharedPreferences
        saveEfnDaten();

        // This must come after saveEfnDaten. Otherwise the content is built from the values loaded
        // in onCreateView.
        helper.reloadBarcodeData();

        // These stay null only if the encoding is unsupported. Java always supports utf-8, so the
        // catch is not expected to run.
        String urlEfnString = null;
        String urlUmzugEfnString = null;
        String urlEan39String = null;

        try {
            urlEfnString = Constants.urlBarcode() + URLEncoder.encode(helper.getBarcodeContent(false), "utf-8");
            // URLEncoder turns spaces into '+', and here they become %20. For example "Dr. V"
            // becomes "Dr.%20V". A literal '+' was already encoded as %2B, so the replace only
            // touches spaces. The "#;#" separators are encoded as %23%3B%23.
            urlUmzugEfnString = Constants.urlBarcode() + URLEncoder.encode(helper.getBarcodeContent(true), "utf-8")
                    .replace("+", "%20");
            // This is the same EFN-only content as the first URL. The query is appended after
            // encoding so that '?' and '=' stay literal.
            urlEan39String = Constants.urlBarcode() + URLEncoder.encode(helper.getBarcodeContent(false), "utf-8") + "?type=ean39";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // When offline, no download starts and the old barcode files stay in place. The new data
        // has already been saved either way.
        if (NetworkConnection.isAvailable(getContext())) {
            EventBus.getDefault().post(new SnackbarEvent("EFN-Barcode wird erzeugt..."));

            // Each task posts its own BarcodeUpdatedEvent when it finishes, so listeners refresh
            // once per file.
            new ImageDownloader("myEFN.png").execute(urlEfnString); //Imagedownloader mit Params: Dateiname, URL
            new ImageDownloader("efn2.png").execute(urlUmzugEfnString);
            new ImageDownloader("efn39.png").execute(urlEan39String);
        } else {
            EventBus.getDefault().post(new SnackbarEvent("Kein Internet verfügbar."));
        }

        // Zurück zum EFN
        EfnFragment efnFragment = (EfnFragment)((MainActivity) getActivity()).startFragment(
                new FragmentIntent("fragmentEfn", new EfnFragment()));
        // Navigation does not wait for the downloads. EfnBarcodeFragment picks up the new images
        // through BarcodeUpdatedEvent.
        efnFragment.showTabLayout();

    }

    /**
     * Überprüft die Eingaben in den EFN-Test und EmailEditText-Feldern
     *
     * @return True: Falls Eingabe-Texte valid sind
     */
    private boolean validate() {
        // && short-circuits. When the EFN is invalid, the e-mail check is skipped and its error
        // text stays as it was.
        return validateEFN() && validateEmail();
    }

    /**
     * Überprüft die EFN, speichert den Fehlertext bei Bedarf und liefert true oder false
     */
    private boolean validateEFN() {
        if (isValidEFN()) {
            // Fehlerausgabe entfernen, weil EFN valid ist.
            mTextInputLayoutEfn.setError(null);
        } else {
            // EFN anzeigen und dabei Fehler ausgeben
            mTextInputLayoutEfn.setError("Keine gültige EFN");
        }
        return isValidEFN();
    }

    /**
     * Prüft, ob EFN gültig ist und liefert true oder false zurück
     *
     * @return bool True: Falls EFN valid ist
     */
    private boolean isValidEFN() {
        String efn = mTextEditEfn.getText().toString();
        return LuhnAlgorithmus.isEFN(efn);
    }

    /**
     * Überprüft die E-Mail, speichert den Fehlertext bei Bedarf und liefert true oder false
     */
    private boolean validateEmail() {
        if (isValidEmail()) {
            // Fehlerausgabe entfernen, weil Email valid ist.
            mTextInputLayoutEmail.setError(null);
        } else {
            // E-Mail anzeigen und dabei Fehler ausgeben
            mTextInputLayoutEmail.setError("Keine gültige E-Mail-Adresse");
        }
        return isValidEmail();
    }

    /**
     * Prüft, ob E-Mail gültig ist und liefert true oder false zurück
     *
     * @return bool True: Falls Email valid ist, oder Email.isEmpty()
     */
    private boolean isValidEmail() {
        // An empty e-mail counts as valid because the field is optional.
        if (TextUtils.isEmpty(mTextEditEmail.getText().toString())) { // Not entered
            return true;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(mTextEditEmail.getText().toString()).matches();
        }
    }


    /**
     * Speichert die EFN-Daten in den SharedPreferences
     */
    private void saveEfnDaten() {
        // refreshView and the helper read these values back through SharedPreferencesManager. The
        // file name and keys must match what it reads.
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("PUNKTE_TOKEN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("EFN", mTextEditEfn.getText().toString());
        editor.putString("Titel", mTextEditTitel.getText().toString());
        editor.putString("Vorname", mTextEditVorname.getText().toString());
        editor.putString("Nachname", mTextEditNachname.getText().toString());
        editor.putString("EMail", mTextEditEmail.getText().toString());

        // commit() writes synchronously and finishes before reloadBarcodeData reads the data back.
        editor.commit();
    }


    /**
     * Downloads one barcode image on a background thread and stores it in the app-private file
     * fileName.
     */
    private class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
        private String fileName;

        public ImageDownloader(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        // HTTPS Vorgang wird hier durchgeführt
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            return downloadBitmap(url);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Ergebnis wird zum speichern auf dem Handy weitergegeben
            if (!saveImageToInternalStorage(result) && getContext() != null) {
                // A failed download gives a null bitmap, which makes saving fail. The toast is
                // skipped once the fragment is detached.
                Toast.makeText(getContext(), "Fehler: Kein Internet!", Toast.LENGTH_SHORT).show();
            }
            // This is posted even when saving failed, so listeners then reload the previous file,
            // which a failed download leaves in place.
            EventBus.getDefault().post(new BarcodeUpdatedEvent());
        }

        /**
         * Returns false for a null image, a detached fragment or a write error. A null image leaves
         * an existing file with the same name in place; otherwise that file is overwritten.
         */
        public boolean saveImageToInternalStorage(Bitmap image) {
            if (image == null) {
                Log.i("saveImageToInternal", "Bild NICHT gespeichert");
                return false;
            }
            try (FileOutputStream fos = getActivity().openFileOutput(this.fileName, Context.MODE_PRIVATE)) {
                // Writing the bitmap to the output stream
                image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                return true;
            } catch (Exception e) {
                Log.i("saveImageToInternal", "Bild NICHT gespeichert");
                return false;
            }
        }

        /**
         * Öffnet HTTPS Verbindung zum speichern der Barcodes
         */
        private Bitmap downloadBitmap(String url) {
            // Returns null for any status other than 200, for a missing body, or for any
            // exception.
            try {
                X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

                DefaultHttpClient client = new DefaultHttpClient();
                SchemeRegistry registry = new SchemeRegistry();
                SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
                socketFactory.setHostnameVerifier(hostnameVerifier);
                registry.register(new Scheme("https", socketFactory, 443));
                SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
                DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

                client.getCredentialsProvider().setCredentials(new AuthScope(url, 443), null);

                HttpGet getRequest = new HttpGet(url);
                HttpResponse response = httpClient.execute(getRequest);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    Log.w("ImageDownloader", "Error "
                            + statusCode + " while retrieving bitmap from "
                            + url);
                    // Closes the connection that the unread answer holds.
                    mgr.shutdown();
                    return null;
                }
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = entity.getContent();
                        // decodeStream returns null when the body is not a decodable image.
                        EfnBarcodeFragment.bitmap = BitmapFactory.decodeStream(inputStream);

                        return EfnBarcodeFragment.bitmap;
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        // Runs whether or not decoding succeeded, so the response body is always
                        // consumed and the connection closed.
                        entity.consumeContent();
                        mgr.shutdown();
                    }
                }
            } catch (Exception e) {
                Log.e("ImageDownloader FEHLER", "Error FEHLER while retrieving bitmap from " + e.toString());
            }
            return null;
        }
    }

    public interface DataUpdate {
        void update();
    }
}
