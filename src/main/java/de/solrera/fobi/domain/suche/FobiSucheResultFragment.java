/*
 * Shows a paged list of course search results and fetches further pages as the user scrolls to the
 * bottom. The first page and the request URL arrive as fragment arguments. VeranstaltungAdapter
 * renders the shared alleVeranstaltungen list, and tapping a row opens ImprovedWebViewFragment on
 * the detail URL for that row's vnr. Reaching the last row calls loadMoreResults, which starts
 * XmlDownloader: it posts the request with a start offset on a background thread and turns each
 * veranstaltung element into a VeranstaltungModelSuche, and onPostExecute appends the page through
 * updateListView. The loadingMoreInProgress flag keeps a second download from starting, and after
 * a short page it stops paging for good.
 */
package de.solrera.fobi.domain.suche;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.solrera.fobi.BaseFragment;
import de.solrera.fobi.Constants;
import de.solrera.fobi.FragmentIntent;
import de.solrera.fobi.MainActivity;
import de.solrera.fobi.R;
import de.solrera.fobi.util.ImprovedWebViewFragment;
import de.solrera.fobi.util.NetworkConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FobiSucheResultFragment extends BaseFragment {

    private Activity mActivity;
    private ListView listView;
    private VeranstaltungAdapter adapter;
    private ArrayList<VeranstaltungModelSuche> alleVeranstaltungen; //Erste Suchanfrage Ergebnis und alle anderen Ergebnisse
    private ArrayList<VeranstaltungModelSuche> neueVeranstaltungen; //Für das Nachladen
    private ProgressDialog progressDlg;
    /**
     * Rebuilt for each download. Lines are appended without their line breaks, and the result is
     * parsed as one XML string.
     */
    private StringBuffer responseString;
    private String request; //URL und Serveranfrage incl. start
    /**
     * True while a download runs. It also stays true once a page with fewer than 50 items has
     * arrived, which turns off further loading for the life of this view.
     */
    private boolean loadingMoreInProgress;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity=activity;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Kein Nachladen in Progress
        loadingMoreInProgress = false;

        //Layout des Fragments
        View rootView = inflater.inflate(R.layout.fobi_suche_result_fragment, container, false);

        //ArrayList mit 50 Veranstaltungen und den Parametern
        Bundle args = getArguments();
        // The fragment must be started with arguments holding this list under
        // "alleVeranstaltungen" and the request under "url". The cast is unchecked, so the stored
        // list must really hold VeranstaltungModelSuche objects.
        alleVeranstaltungen = (ArrayList<VeranstaltungModelSuche>) args.getSerializable("alleVeranstaltungen");
        // XmlDownloader appends "&start=" plus the row count to this value, so it is expected to
        // carry a query string already.
        request = args.getString("url");

        // Create the adapter to convert the array to views
        adapter = new VeranstaltungAdapter(getContext(), alleVeranstaltungen);

        // Attach the adapter to a ListView
        listView = rootView.findViewById(R.id.listViewSuchanfrage);
        // ArrayAdapter keeps the list it was given, so the adapter and alleVeranstaltungen are one
        // list. updateListView relies on this when it adds rows and calls notifyDataSetChanged.
        listView.setAdapter(adapter);

        //Onclick Listener fpr den ListView
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Öffne den detail Fragment

                VeranstaltungModelSuche clickedVeranstaltung = alleVeranstaltungen.get(position);


                Bundle args = new Bundle();
                // The detail URL is the prefix from Constants followed directly by the row's vnr.
                // The click position matches alleVeranstaltungen because the adapter shows that
                // same list in order.
                args.putString("url", Constants.urlFobiSucheDetails()+clickedVeranstaltung.getVnr());

                BaseFragment detailsFragment = new ImprovedWebViewFragment();

                ((MainActivity)getActivity()).startFragment(
                        new FragmentIntent("fragmentFobiSucheDetails", detailsFragment)
                        .setArgs(args)
                        .createNewInstance(true)
                        );
            }
        });


        // Nachladen aller 50 Ergebnisse wenn nach unten gescrollt wird
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is visible. For example, rows 40 to 49 visible out of 50
                // gives 40 + 10 == 50. The flag check keeps the repeated onScroll calls during a
                // running download from starting more tasks.
                if (firstVisibleItem + visibleItemCount == totalItemCount && (!loadingMoreInProgress)){

                    loadMoreResults();
                }
            }
        });


        registerForContextMenu(listView);
        return rootView;
    }

    /**
     * The flag is set before the task starts, so scroll events that arrive while the dialog is up
     * cannot start a second download. Without a network the flag stays false, and the next scroll
     * to the bottom tries again.
     */
    private void loadMoreResults() {

        if(NetworkConnection.isAvailable(this.getContext())) {
            loadingMoreInProgress = true;
            // The dialog is indeterminate (true) and cannot be cancelled by the user (false).
            progressDlg = ProgressDialog.show(this.getContext(), "", "Laden...", true, false);
            new XmlDownloader().execute();
        }
        else{
            Toast.makeText(this.getContext(), "Keine Internet verfügbar.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from onPostExecute on the UI thread. It appends the downloaded page to the shared
     * list and refreshes the view. A page of exactly 50 items turns loading back on. A shorter
     * one, say 37 items or an empty page, leaves the flag true, so no further requests are made.
     */
    public void updateListView(){
        alleVeranstaltungen.addAll(neueVeranstaltungen);
        adapter.notifyDataSetChanged();

        //Wenn neueVeranstaltungen kleiner 50 dann keine weiteren Ergebnisse vom Server
        if(neueVeranstaltungen.size() < 50){
            loadingMoreInProgress = true;
        }
        else{
            loadingMoreInProgress = false;
        }
    }

    /**
     * Turns a dot-separated date into a dash-separated one with the parts in reverse order. The
     * dots become dashes, the string is split on dashes, and the parts are joined from last to
     * first with a trailing dash, which the final substring drops. For example, "dd.mm.yyyy"
     * becomes "yyyy-mm-dd", and an empty input gives an empty string.
     */
    public String dateToIsoDate(String date){

        String dateDelimiter = ".";
        String isoDelimiter = "-";


        // replace matches the dot literally. Passing "." to split would be read as a regular
        // expression that matches any character.
        String[] dateParts = date.replace(dateDelimiter, "-").split(isoDelimiter);

        String isoDate = "";

        for(int i=dateParts.length-1; i>=0; i--){

            isoDate += dateParts[i] + "-";

        }

        return isoDate.substring(0, isoDate.length()-1);
    }

    /**
     * Works the other way round: it splits on dashes and joins the parts in reverse order with
     * dots, so "yyyy-mm-dd" becomes "dd.mm.yyyy". XmlDownloader uses it for beginn and ende.
     */
    public String isoDateToDate(String date){

        String isoDelimiter = "-";


        String[] dateParts = date.split(isoDelimiter);

        String outputDate = "";

        for(int i=dateParts.length-1; i>=0; i--){

            outputDate += dateParts[i] + ".";

        }

        return outputDate.substring(0, outputDate.length()-1);
    }

    //Inner-Class, die weitere Suchergebnisse als XML im Hintergrund lädt und einliest
    private class XmlDownloader extends AsyncTask<String, Void, Bitmap> {

        /**
         * On failure neueVeranstaltungen ends null: a status other than 200, an I/O error, or a
         * parser setup or SAX error. In that case onPostExecute only resets the flag. On success
         * it holds the parsed page, which may be empty.
         */
        protected Bitmap doInBackground(String... args) {
            String serverAnfrage = "&start=" + alleVeranstaltungen.size(); //Für das nachladen, übergibt die Anzahl der bisherigen Veranstaltungen
            // Stays null when the page cannot be loaded, so the last page is not added again.
            neueVeranstaltungen = null;


            DefaultHttpClient httpclient = new DefaultHttpClient();
            // The offset is the current row count, so with 50 rows loaded the request ends in
            // "&start=50". The POST has no body, and all parameters travel in the URL.
            HttpPost httppost = new HttpPost(request + serverAnfrage);

            HttpResponse response;
            try {
                response = httpclient.execute(httppost);

                int statusCode =  response.getStatusLine().getStatusCode();

                // This path returns before neueVeranstaltungen is assigned. The finally block
                // still shuts the client down, but the dismiss at the end of the method is
                // skipped, so the dialog is dismissed here instead.
                if(statusCode != HttpStatus.SC_OK){
                    //HTTP Error
                    progressDlg.dismiss();
                    Log.w("XmlDownloader ERROR", "Error "+statusCode+" while retrieving XML from EIV");
                    return null;
                }


                // The body is read as UTF-8 whatever charset the response declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));


                String sResponse;
                responseString = new StringBuffer("");

                while ((sResponse = reader.readLine()) != null) {
                    responseString.append(sResponse);
                }
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputSource is = new InputSource();
                    is.setCharacterStream(new StringReader(responseString.toString()));

                    // If parsing fails here, the assignment below is skipped, so
                    // neueVeranstaltungen stays null.
                    Document doc = db.parse(is);

                    NodeList nodes = doc.getElementsByTagName("veranstaltung");

                    // iterate the veranstaltungen
                    neueVeranstaltungen = new ArrayList<VeranstaltungModelSuche>();
                    for (int i = 0; i < nodes.getLength(); i++) {

                        // Each veranstaltung must contain every child element read below, and
                        // item(0) takes the first match among its descendants. If one is absent,
                        // item(0) returns null and getTextContent throws a NullPointerException,
                        // which escapes the catch blocks below.
                        Element element = (Element) nodes.item(i);



                        Element vnrElement = (Element) element.getElementsByTagName("vnr").item(0);
                        String vnr = vnrElement.getTextContent();

                        Element kategorieElement = (Element) element.getElementsByTagName("kategorie").item(0);
                        String kategorie = kategorieElement.getTextContent();

                        Element kuerzelElement = (Element) element.getElementsByTagName("kuerzel").item(0);
                        String kuerzel = kuerzelElement.getTextContent();

                        Element nameElement = (Element) element.getElementsByTagName("name").item(0);
                        String name = nameElement.getTextContent();

                        Element urlElement = (Element) element.getElementsByTagName("url").item(0);
                        String url = urlElement.getTextContent();

                        Element titelElement = (Element) element.getElementsByTagName("titel").item(0);
                        String titel = titelElement.getTextContent();

                        Element ortElement = (Element) element.getElementsByTagName("ort").item(0);
                        String ort = ortElement.getTextContent();

                        Element beginnElement = (Element) element.getElementsByTagName("beginn").item(0);
                        String beginn = beginnElement.getTextContent();
                        // The list shows beginn, so it is stored in the dotted form rather than
                        // the server's dashed form.
                        beginn = isoDateToDate(beginn);

                        Element endeElement = (Element) element.getElementsByTagName("ende").item(0);
                        String ende = endeElement.getTextContent();
                        ende = isoDateToDate(ende);

                        Element punkteElement = (Element) element.getElementsByTagName("punkte").item(0);
                        String punkte = punkteElement.getTextContent();


                        VeranstaltungModelSuche addVeranstaltung = new VeranstaltungModelSuche();
                        addVeranstaltung.setVnr(vnr);
                        addVeranstaltung.setKategorie(kategorie);
                        addVeranstaltung.setKuerzel(kuerzel);
                        addVeranstaltung.setName(name);
                        addVeranstaltung.setUrl(url);
                        addVeranstaltung.setTitel(titel);
                        addVeranstaltung.setOrt(ort);
                        addVeranstaltung.setBeginn(beginn);
                        addVeranstaltung.setEnde(ende);
                        addVeranstaltung.setPunkte(punkte);

                        // Characters at indices 3 to 5 of the vnr form the lookup key; for
                        // "abcdefgh" the key is "def". The vnr must therefore be at least six
                        // characters long, or substring throws.
                        String subVnr = addVeranstaltung.getVnr().substring(3,6);
                        Log.i("Suchanfrage VNR", "subVnr: " + subVnr);
                        try {
                            // org.json's get throws JSONException when the key is absent, so
                            // setJson records whether this code is a key in activeAerztekammern.
                            // The value itself is only logged.
                            Object jsonValue = FobiSucheFragment.activeAerztekammern.get(subVnr);

                            Log.i("Suchanfrage Json Value", "bool: " + jsonValue);
                            addVeranstaltung.setJson(true);
                        } catch (JSONException e) {
                            addVeranstaltung.setJson(false);
                            Log.i("Suchanfrage Json Value", "FEHLER");
                        }

                        neueVeranstaltungen.add(addVeranstaltung);
                    }

                } catch (ParserConfigurationException e) {
                    Log.i("SucheVNR Parser", e.getMessage());
                } catch (SAXException e) {
                    Log.i("SucheVNR SAXException", e.getMessage());
                }

                Log.i("HTTPS getStatusLine", ""+response.getStatusLine());
            } catch (ClientProtocolException e) {
                Log.i("HTTPS Antwort1", "ClientProtocolException");
                e.printStackTrace();
            } catch (IOException e) {
                Log.i("HTTPS Antwort2", "IOException");
                e.printStackTrace();
            } finally {
                // Closes the connection, also when the answer was not read.
                httpclient.getConnectionManager().shutdown();
            }

            // Reached after success and after caught I/O or parser errors. The non-200 path has
            // already dismissed the dialog and returned.
            progressDlg.dismiss();
            return null;
        }

        @Override
        protected void onPreExecute(){
            Log.i("Async-onPreExecute", "onPreExecute Called");
        }

        /**
         * Runs on the UI thread after doInBackground, which is why the list and the flag are
         * updated here and not in the background.
         */
        protected void onPostExecute(Bitmap result) {
            Log.i("onPostExecute VNR", "onPostExecute Called: response empfangen");

            if (neueVeranstaltungen != null) {
                updateListView();
            } else {
                // As without a network, the next scroll tries again.
                loadingMoreInProgress = false;
            }
        }
    }

}
