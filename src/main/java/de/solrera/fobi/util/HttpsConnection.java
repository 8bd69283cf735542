/*
 * Sends the teilVnr value given to the constructor as an HTTPS POST to the URL from
 * Constants.urlFobiapplerLogger(), running on the AsyncTask background thread, and only logs the
 * outcome. The caller creates one instance per value and starts it with execute(). doInBackground
 * builds its own client, posts the token, vnr and clientOS form fields, and logs the response
 * body. The response never reaches the caller: doInBackground returns null, and the pre- and
 * post-execute hooks only write log lines.
 */
package de.solrera.fobi.util;

import android.os.AsyncTask;
import android.util.Log;

import de.solrera.fobi.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpsConnection extends AsyncTask<String, Void, String> {

    private String teilVnr;

    public HttpsConnection(String teilVnr) {
        this.teilVnr = teilVnr;
        Log.i("HttpsConnection()", "Init TeilVnr: " + teilVnr);
    }

    /**
     * The varargs passed to execute() are ignored, and all input comes from teilVnr.
     * ClientProtocolException and IOException are caught and logged rather than rethrown.
     */
    @Override
    protected String doInBackground(String... arg0) {
        String zugriffsURL = Constants.urlFobiapplerLogger();
        X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

        DefaultHttpClient client = new DefaultHttpClient();

        SchemeRegistry registry = new SchemeRegistry();
        // Registers only https on port 443, using the SSL socket factory with the
        // browser-compatible hostname verifier. httpClient below is built on this registry through
        // a single-connection manager.
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier(hostnameVerifier);
        registry.register(new Scheme("https", socketFactory, 443));
        SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());
        client.getCredentialsProvider().setCredentials(new AuthScope(zugriffsURL, 443), null);
        // This sets the process-wide default for HttpsURLConnection, so it also affects
        // connections opened elsewhere after this runs, not just this request.
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

        try {
            // Create a new Post Header
            HttpPost httppost = new HttpPost(zugriffsURL);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("token", "YOUR_API_TOKEN"));
            nameValuePairs.add(new BasicNameValuePair("vnr", teilVnr));
            nameValuePairs.add(new BasicNameValuePair("clientOS", "Android"));
            // UrlEncodedFormEntity sends the three pairs as an application/x-www-form-urlencoded
            // body.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httppost);
            // EntityUtils.toString reads the whole body into memory and can itself throw
            // IOException, which is handled below.
            Log.i("Teil-VNR Antwort Meldung", "Meldung: " + EntityUtils.toString(response.getEntity()));

        } catch (ClientProtocolException e) {
            Log.i("HTTPS Antwort Teil-VNR", "ClientProtocolException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.i("HTTPS Antwort Teil-VNR", "IOException");
            e.printStackTrace();
        }

        // onPostExecute therefore always receives null.
        return null;
    }

    @Override

    //onPreExecute called before the doInBackgroud  Method is started
    protected void onPreExecute() {
        Log.i("Teil-VNR Async-onPreExecute","onPreExecute Called");
    }

    @Override
    //onPostExecute called after doInBackground finished
    protected void onPostExecute(String result) {
        Log.i("Teil-VNR Async-onPostExecute gesendet","onPostExecute Called: response empfangen");
    }
}
