/*
 * Shows the participants of one event, chosen by the "VNR" argument, and lets the user add, delete
 * and print them. A barcode scan adds a participant once LuhnAlgorithmus.isEFN accepts the EFN and
 * the local "Teilnehmer" table has no row with that EFN for the event; the signature screen then
 * opens. A long-press menu deletes a row or requests a single certificate. After each change, and
 * whenever a NewTeilnehmerEvent arrives over EventBus, refreshView rebuilds the list from the
 * database. Two AsyncTasks do the network work: one posts every participant with its signature
 * image and then downloads the participant list PDF, the other downloads one participant's
 * certificate; both save to the public Downloads folder and open the file in a PDF viewer.
 */
package de.solrera.fobi.domain.teilnehmer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.greenrobot.event.EventBus;
import de.solrera.fobi.BaseFragment;
import de.solrera.fobi.Constants;
import de.solrera.fobi.FragmentIntent;
import de.solrera.fobi.MainActivity;
import de.solrera.fobi.R;
import de.solrera.fobi.db.DatabaseHelper;
import de.solrera.fobi.domain.unterschrift.UnterschriftActivity;
import de.solrera.fobi.domain.verantaltungen.VeranstaltungModelDB;
import de.solrera.fobi.util.LuhnAlgorithmus;
import de.solrera.fobi.util.NetworkConnection;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TeilnehmerlisteFragment extends BaseFragment {
    private static final String TAG = TeilnehmerlisteFragment.class.getName();
    // DATABASE
    private SQLiteDatabase db;
    /**
     * Replaced by a new DatabaseHelper in every refreshView and in CreateTeilnehmerListeTask;
     * onOptionsItemSelected and CreateTeilnahmebescheinigungTask use whichever instance is
     * current, so it must have been set by refreshView in onCreateView first.
     */
    private DatabaseHelper dbManager = null;

    // DATA / MODEL
    private List<TeilnehmerModel> mListTeilnehmer;
    /**
     * Overwritten in onCreateView by the "VNR" argument before the first query, so every read,
     * insert, update and upload uses the event that opened this fragment.
     */
    private String mCurrentVNR = "007";
    /**
     * Set from the context menu just before CreateTeilnahmebescheinigungTask starts; the task
     * reads it on its background thread to build the certificate request.
     */
    TeilnehmerModel mCurrentTeilnehmer;

    // UI ELEMENTS
    private Button mButtonTeilnahmelisteErzeugen;
    private ListView mListView;
    private FloatingActionButton mButtonTeilnehmerAnlegen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps onEvent subscribed for the
        // fragment's whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.teilnehmerliste_fragment, container, false);

        initializeViews(rootView);

        // getArguments() must be non-null and carry "VNR"; a fragment created without arguments
        // throws here before the list is loaded.
        mCurrentVNR = getArguments().getString("VNR");

        // refreshView needs both mListView from initializeViews and mCurrentVNR from the
        // arguments, which is why it comes after both.
        refreshView();

        // Only mListView is registered, so the context menu appears solely on long-pressed
        // participant rows.
        registerForContextMenu(mListView);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);

        return rootView;
    }

    private void initializeViews(View rootView) {
        mListView = rootView.findViewById(R.id.listViewTeilnehmer);

        mButtonTeilnehmerAnlegen = rootView.findViewById(R.id.buttonTeilnehmerAnlegen);
        mButtonTeilnehmerAnlegen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment returned by startFragment is cast back to TeilnehmerAnlegenFragment
                // so the event number can be handed over.
                TeilnehmerAnlegenFragment t = (TeilnehmerAnlegenFragment) ((MainActivity)getActivity()).startFragment(new FragmentIntent("fragmentTeilnehmerAnlegen", new TeilnehmerAnlegenFragment()).createNewInstance(true));
                // The VNR is passed through a field set after the fragment has been started, not
                // through its arguments.
                t.mCurrentVnr = mCurrentVNR;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu supplies the teilnehmerliste and menuItemScannen entries handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.teilnehmerliste_option_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The list PDF is only requested when there is network, at least one participant is
            // listed, and the event loaded by VNR has a non-empty Ort and Basispunkte; otherwise a
            // toast or dialog explains why.
            case R.id.teilnehmerliste:
                if (!NetworkConnection.isAvailable(getContext())) {
                    Toast.makeText(getContext(), "Kein Internet verf\u00fcgbar.", Toast.LENGTH_SHORT).show();
                } else {
                    // mListTeilnehmer holds the rows loaded by the last refreshView, so a
                    // participant added elsewhere counts only after a refresh.
                    if (mListTeilnehmer.size() >0) {
                        VeranstaltungModelDB v = dbManager.loadVeranstaltungByVnr(mCurrentVNR);
                        if (v.getOrt().isEmpty() || v.getBasispunkte().isEmpty() ) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                            dialog.setTitle("Hinweis")
                                    .setMessage("Diese Funktion ist bei Veranstaltungen ohne ausgef\u00fcllte optionale Felder nicht verf\u00fcgbar.")
                                    .setPositiveButton("Ok", null)
                                    .show();
                        } else {
                            // The network is checked a second time right before the task is
                            // started.
                            if (NetworkConnection.isAvailable(getContext())) {
                                new CreateTeilnehmerListeTask().execute();
                            } else {
                                Toast.makeText(getContext(), "Keine Internet verf\u00fcgbar.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(getContext(), "Kein Teilnehmer vorhanden.", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            case R.id.menuItemScannen:
                // The support-fragment variant of the ZXing integration delivers the scan result
                // to this fragment's onActivityResult.
                IntentIntegrator.forSupportFragment(this).initiateScan();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The activity's inflater is used; the entries menu_delete and menu_teilnahmebescheinigung
        // are handled in onContextItemSelected.
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.teilnehmerliste_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both cases use info.id as an index into mListTeilnehmer.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_delete:
                // After the delete, break leads to the final return true.
                deleteEfn(info.id);
                break;
            case R.id.menu_teilnahmebescheinigung:
                // mCurrentTeilnehmer is assigned before the checks, so it changes even when the
                // task is not started.
                mCurrentTeilnehmer = mListTeilnehmer.get((int) info.id);
                if (!NetworkConnection.isAvailable(getContext())) {
                    Toast.makeText(getContext(), "Kein Internet verf\u00fcgbar.", Toast.LENGTH_SHORT).show();
                } else {
                    // Both name and email must be non-empty; the task itself sends the name but
                    // not the email.
                    if (mCurrentTeilnehmer.getName().isEmpty() || mCurrentTeilnehmer.getEmail().isEmpty()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                        dialog.setTitle("Hinweis")
                                .setMessage("Diese Funktion ist bei Veranstaltungen ohne ausgef\u00fcllte optionale Felder nicht verf\u00fcgbar.")
                                .setPositiveButton("Ok", null)
                                .show();
                    } else {
                        if (NetworkConnection.isAvailable(getContext())) {
                            new CreateTeilnahmebescheinigungTask().execute();
                        } else {
                            Toast.makeText(getContext(), "Keine Internet verf\u00fcgbar.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from the delete case, since the other cases return directly.
        return true;
    }

    // the eventbus is used to refresh the list after creation of a new teilnehmer
    @Override
    public void onDestroy() {
        // Without unregistering, EventBus would keep a reference to the destroyed fragment and
        // keep calling its onEvent.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Example: long-pressing the third row gives id 2; the participant at index 2 is removed from
     * the list, its row is deleted by _tid, and refreshView reloads the whole list from the
     * database.
     */
    public void deleteEfn(long id) {
        int position = (int) id;
        // The database key is read before remove, because afterwards the same index would point at
        // the next participant.
        int databaseId = mListTeilnehmer.get(position).getT_id();
        mListTeilnehmer.remove(position);
        deleteTeilnehmerById(databaseId);
        refreshView();
        Toast.makeText(getContext(), "Teilnehmer gel\u00f6scht!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that do not come from the scanner, so other
        // activity results are ignored here.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // getContents is null when the scan was cancelled, which leads to the "Kein Teilnehmer
            // gescannt!" toast.
            String  EFN = scanResult.getContents();
            //check nullpointer
            if (EFN != null) {
                // Spaces are stripped before validation, so a scanned "123 456" is checked and
                // stored as "123456".
                EFN= EFN.replaceAll(" ","");
                // check valid EFN
                if (LuhnAlgorithmus.isEFN(EFN)) {
                    //check participant existence
                    if (dbGetExistingEfn(EFN, mCurrentVNR)) {
                        Toast.makeText(getContext(), "Teilnehmer existiert bereits!", Toast.LENGTH_SHORT).show();
                    } else {
                        // scan verlaufen und neuer Teilnehmer
                        Toast.makeText(getContext(), "Teilnehmer: " + EFN + " gescannt.", Toast.LENGTH_SHORT).show();
                        // The row is inserted before refreshView so the new participant is shown,
                        // and the EFN is then passed to UnterschriftActivity under the key "EFN".
                        dbAddEfn(EFN);
                        refreshView();

                        //weiterleitung an unterschriftsfunktion
                        Intent unterschriftsIntent = new Intent(getContext(), UnterschriftActivity.class);
                        unterschriftsIntent.putExtra("EFN", EFN);
                        startActivity(unterschriftsIntent);

                    }
                } else {
                    Toast.makeText(getContext(), "Kein Teilnehmer gescannt! EFN ist ung\u00fcltig.", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(getContext(), "Kein Teilnehmer gescannt!", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Opens its own helper and database rather than using dbManager, and closes the cursor and the
     * database before returning; only the first matching row's efn column is read.
     */
    public boolean dbGetExistingEfn(String efn, String vnr) {
        SQLiteDatabase d_database = new DatabaseHelper(this.getContext()).getWritableDatabase();

        String where = "efn=? AND vnr=?";
        Cursor cursorElements = d_database.query(
                "Teilnehmer",
                new String[]{"efn"},
                where,
                new String[]{String.valueOf(efn), String.valueOf(vnr)},
                null, null, null, null);

        String efnTmp = "";
        if ((cursorElements != null) && cursorElements.moveToFirst()) {
            efnTmp = cursorElements.getString(0);
        }
        if (cursorElements != null) {
            cursorElements.close();
        }

        d_database.close();
        Log.i("TMP DB EFN:", efnTmp);
        // Presence is judged by the value read, so a matching row whose stored efn is the empty
        // string is reported as absent.
        return !efnTmp.equals("");

    }

    // adds a new teilnehmer with the given efn for the current vnr
    public void dbAddEfn(String efn) {
        // Only efn and vnr are written; every other column of the new row is left to the table's
        // defaults.
        SQLiteDatabase d_database = new DatabaseHelper(this.getContext()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("efn", efn);
        cv.put("vnr", mCurrentVNR);
        d_database.insert("Teilnehmer", null, cv);
        d_database.close();
    }

    /**
     * we update existing efn with new efn
     * @param newEfn the new EFN as String
     * @param oldEfn the old EFN as String
     */
    public void dbUpdateEfn(String newEfn, String oldEfn) {

        // Only rows of the current event holding oldEfn are changed; vnr is written back with the
        // same value.
        SQLiteDatabase d_database = new DatabaseHelper(this.getContext()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("efn", newEfn);
        cv.put("vnr", mCurrentVNR);
        String where = "efn=? AND vnr=?";

        d_database.update("Teilnehmer", cv, where, new String[]{String.valueOf(oldEfn), String.valueOf(mCurrentVNR)});
        d_database.close();
    }

    public void deleteTeilnehmerById(int id) {
        SQLiteDatabase d_database = new DatabaseHelper(this.getContext()).getWritableDatabase();

        // The int id is concatenated into the clause, so id 42 gives "_tid=42" and at most the
        // rows with that key are deleted.
        String where = "_tid=" + id;
        d_database.delete("Teilnehmer", where, null);
        d_database.close();
    }

    public void refreshView() {
        // Each call creates a new DatabaseHelper, stores it in dbManager, reloads every
        // participant of mCurrentVNR and sets a fresh adapter, so the ListView always mirrors the
        // database.
        dbManager = new DatabaseHelper(getContext());
        mListTeilnehmer = dbManager.loadTeilnehmerByVnr(mCurrentVNR);

        TeilnehmerAdapter teilnehmerAdapter = new TeilnehmerAdapter(getContext(), mListTeilnehmer);

        mListView.setAdapter(teilnehmerAdapter);
    }

    // See comment at onDestroy()
    public void onEvent(NewTeilnehmerEvent event) {
        // In greenrobot EventBus a method named onEvent is called on the thread that posted the
        // event, so refreshView runs wherever NewTeilnehmerEvent was posted.
        refreshView();
    }

    // NETWORK ASYNCTASK
    // 1. Backup all teilnehmer to server
    // 2. Create PDF and display it
    class CreateTeilnehmerListeTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog dialog;
        /** Taken on creation; getActivity() is null once the user has left the screen. */
        private final Activity activity = getActivity();

        /**
         * The activity field initializer runs when the task is constructed, which happens on the
         * UI thread in onOptionsItemSelected while the fragment is attached.
         */
        public CreateTeilnehmerListeTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... values) {
            // 1: Backup all teilnehmer to server
            // 1.1 Init database manager
            dbManager = new DatabaseHelper(activity);

            // 1.2 Load current Angebot from Database
            VeranstaltungModelDB currentAngebot = dbManager.loadVeranstaltungByVnr(mCurrentVNR);

            // 1.3 get all teilnehmer with same vnr
            List<TeilnehmerModel> mListTeilnehmer = dbManager.loadTeilnehmerByVnr(mCurrentVNR);

            // 1.4 create a http-client
            HttpClient httpclient = new DefaultHttpClient();

            // 1.5 gather data loop through teilnehmer and create unique http post requests per teilnehmer
            for (TeilnehmerModel tmpTeilnehmerModel : mListTeilnehmer) {
                String base64EncodedImage = null;
                String efn = tmpTeilnehmerModel.getEfn();
                Bitmap thumb = null;

                // 2. get the uploadedSignature as base64-encoded image
                // The signature is read from the app's private files as efn + ".png". If the file
                // is missing, base64EncodedImage stays null and the participant is still posted.
                try (FileInputStream stream = new FileInputStream(activity.getFileStreamPath(efn + ".png"))) {
                    // decodeStream returns null for data that is not an image, which leaves thumb
                    // null and sends no signature.
                    thumb = BitmapFactory.decodeStream(stream);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                if (thumb != null) {
                    // The bitmap is re-encoded as PNG, where the quality value 100 has no effect,
                    // then Base64 with DEFAULT flags, which breaks the text into lines.
                    thumb.compress(Bitmap.CompressFormat.PNG, 100,bao);
                    byte[] ba = bao.toByteArray();

                    base64EncodedImage = Base64.encodeToString(ba, Base64.DEFAULT);
                }
                // Publish progress
                publishProgress(1);

                // 3. Upload all data like vnr, efn and name as post and create a http post request

                HttpPost httppost = new HttpPost(Constants.urlTeilnehmerliste());
                // One POST per participant goes to urlTeilnehmerliste with four form fields; a
                // failure for one participant is logged and the loop goes on with the next.
                try {
                    // Add necessary data to upload
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("vnr", mCurrentVNR));
                    nameValuePairs.add(new BasicNameValuePair("efn", tmpTeilnehmerModel.getEfn()));
                    nameValuePairs.add(new BasicNameValuePair("name", tmpTeilnehmerModel.getName()));
                    // base64EncodedImage is null here when no signature file could be read.
                    nameValuePairs.add(new BasicNameValuePair("base64EncodedImage", base64EncodedImage));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Make the request
                    httpclient.execute(httppost);

                } catch (ClientProtocolException e) {
                    Log.e(TAG, "Teilnehmer " + efn + " nicht hochgeladen", e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            // 2: Create PDF and display it
            // 2.1 Create new url with entities to be passed with the GET-Request
            String url = "";
            // The query string is built by hand; every field except vnr is URL-encoded as UTF-8,
            // so a thema "Erste Hilfe & Notfall" becomes "Erste+Hilfe+%26+Notfall".
            try {
                String vnr = "?vnr=" + mCurrentVNR;
                // URLEncoder.encode needs non-null values, so each event field used here must be
                // set.
                String thema = "&thema=" + URLEncoder.encode(currentAngebot.getThema(), "UTF-8");
                String beginn = "&beginn=" + URLEncoder.encode(currentAngebot.getBeginn(), "UTF-8");
                String ende = "&ende=" + URLEncoder.encode(currentAngebot.getEnde(), "UTF-8");
                String ort = "&ort=" + URLEncoder.encode(currentAngebot.getOrt(), "UTF-8");
                String leiter = "&leiter=" + URLEncoder.encode(currentAngebot.getLeiter(), "UTF-8");
                url = vnr + thema + beginn + ende + ort + leiter;
            } catch (UnsupportedEncodingException e) {
                // If encoding failed, url stays empty and the GET goes to the base URL without
                // parameters; UTF-8 is always available on Android.
                e.printStackTrace();
            }
            // The PDF is requested by GET from the same base URL that received the POST uploads,
            // with the event data in the query.
            HttpGet httpGet_pdf = new HttpGet(Constants.urlTeilnehmerliste() + url);
            // The name depends only on the VNR, so a later run for the same event overwrites the
            // earlier file.
            String pdfName = "Teilnehmerliste-" + mCurrentVNR + ".pdf";

            //set permission
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 reaches the activity's onRequestPermissionsResult; the fragment
                // itself does not handle it.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                // The request does not wait for the answer, so nothing is written now; the next
                // tap fetches the PDF once the permission is granted.
                return null;
            }

            //download pdf
            try {
                // The same HttpClient instance that made the uploads is reused for the download.
                HttpResponse response = httpclient.execute(httpGet_pdf);
                HttpEntity r_entity = response.getEntity();

                if (r_entity != null) {
                    // FileOutputStream replaces any earlier file of the same name in the public
                    // Downloads folder.
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pdfName);

                    try (InputStream input = r_entity.getContent();
                         OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
                        // The body is copied in 1024-byte chunks until read returns -1;
                        // try-with-resources closes both streams, and closing the buffered output
                        // flushes it.
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The file is missing or holds an older or partial PDF, so it is not opened.
                return null;
            }

            // The viewer is started (or the toast shown) in onPostExecute, on the main thread; null
            // means there is no new PDF.
            return pdfName;
        }


        /**
         * Progress published from the upload loop arrives here, but no progress is displayed.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String pdfName) {
            super.onPostExecute(pdfName);
            // getContext() is null once the fragment is detached, so the toast is shown only while
            // it is added.
            if (pdfName == null) {
                if (isAdded()) {
                    Toast.makeText(getContext(), "Die PDF-Datei konnte nicht gespeichert werden.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            //open pdf with Intent
            Uri path = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pdfName));
            // The viewer receives a file URI for the saved PDF in the public Downloads folder.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/pdf");
            // setFlags replaces all intent flags with FLAG_ACTIVITY_CLEAR_TOP alone.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {

                // startActivity on a fragment that is no longer attached throws
                // IllegalStateException, so the viewer starts only while isAdded() is true.
                if(isAdded()){
                    startActivity(intent);
                }

            } catch (ActivityNotFoundException e) {
                // Thrown by startActivity when no installed app handles "application/pdf".
                Toast.makeText(getContext(), "No Application available to view PDF", Toast.LENGTH_SHORT).show();
            }
        }

    }

    // 1. Request Teilnahmebescheinigung for the current teilnehmer
    // 2. Create PDF and display it
    class CreateTeilnahmebescheinigungTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog dialog;
        /** Taken on creation; getActivity() is null once the user has left the screen. */
        private final Activity activity = getActivity();

        /**
         * As in CreateTeilnehmerListeTask, the activity field is taken here on the UI thread when
         * the context menu starts the task.
         */
        public CreateTeilnahmebescheinigungTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            // 1: create Teilnahmebescheinigungs request
            // 1.1 Load current Angebot from Database
            VeranstaltungModelDB currentAngebot = dbManager.loadVeranstaltungByVnr(mCurrentVNR);
            // 1.2 create a http-client
            HttpClient httpclient = new DefaultHttpClient();

            //1.3 build query string with teilnehmerdata
            String urlAttached = "";
            // Example query order: efn, name, vnr, thema, beginn, ende, ort, punkte, leiter;
            // unlike the list task, vnr is encoded here and Basispunkte is sent under the name
            // "punkte".
            try {
                String efn = "?efn=" + URLEncoder.encode(mCurrentTeilnehmer.getEfn(), "UTF-8");
                String name = "&name=" + URLEncoder.encode(mCurrentTeilnehmer.getName(), "UTF-8");
                String vnr = "&vnr=" + URLEncoder.encode(mCurrentVNR, "UTF-8");
                String thema = "&thema=" + URLEncoder.encode(currentAngebot.getThema(), "UTF-8");
                String beginn = "&beginn=" + URLEncoder.encode(currentAngebot.getBeginn(), "UTF-8");
                String ende = "&ende=" + URLEncoder.encode(currentAngebot.getEnde(), "UTF-8");
                String ort = "&ort=" + URLEncoder.encode(currentAngebot.getOrt(), "UTF-8");
                String basispunkte = "&punkte=" + URLEncoder.encode(currentAngebot.getBasispunkte(), "UTF-8");
                String leiter = "&leiter=" + URLEncoder.encode(currentAngebot.getLeiter(), "UTF-8");
                urlAttached = efn + name + vnr + thema + beginn + ende + ort + basispunkte + leiter;
            } catch (UnsupportedEncodingException e) {
                // On failure urlAttached stays empty and the request goes to
                // urlTeilnahmebescheinigung without parameters.
                e.printStackTrace();
            }

            // 2: Create PDF and display it
            // 2.1 Create new url with entities to be passed with the GET-Request
            HttpGet httpGet_pdf = new HttpGet(Constants.urlTeilnahmebescheinigung() + urlAttached);
            // The name depends only on the VNR, so a certificate for a second participant of the
            // same event replaces the first file.
            String pdfName = "Teilnahmebescheinigung-" + mCurrentVNR + ".pdf";

            //set permission
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Same permission handling as in CreateTeilnehmerListeTask, with request code 1.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                // The request does not wait for the answer, so nothing is written now; the next
                // tap fetches the PDF once the permission is granted.
                return null;
            }

            //download pdf
            try {
                // A single GET with no upload step; the network was already checked in
                // onContextItemSelected before the task started.
                HttpResponse response = httpclient.execute(httpGet_pdf);
                HttpEntity r_entity = response.getEntity();

                if (r_entity != null) {
                    // Any earlier certificate file of this event in Downloads is replaced.
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pdfName);

                    try (InputStream input = r_entity.getContent();
                         OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
                        // The same chunked copy as in the list task; both streams are closed even
                        // when read or write throws.
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The file is missing or holds an older or partial PDF, so it is not opened.
                return null;
            }

            // The viewer is started (or the toast shown) in onPostExecute, on the main thread; null
            // means there is no new PDF.
            return pdfName;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String pdfName) {
            super.onPostExecute(pdfName);
            // As in the list task, a null result means no new PDF, and the toast needs an attached
            // fragment for its context.
            if (pdfName == null) {
                if (isAdded()) {
                    Toast.makeText(getContext(), "Die PDF-Datei konnte nicht gespeichert werden.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            //open pdf with Intent
            Uri path = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pdfName));
            // The saved certificate is handed to a PDF viewer as a file URI.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/pdf");
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                // As in CreateTeilnehmerListeTask, a fragment that is no longer attached starts
                // nothing.
                if (isAdded()) {
                    startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                // Shown when no installed app can display "application/pdf".
                Toast.makeText(getContext(), "No Application available to view PDF", Toast.LENGTH_SHORT).show();
            }
        }

    }
    // END
}
