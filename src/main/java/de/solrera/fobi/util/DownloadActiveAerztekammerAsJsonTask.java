package de.solrera.fobi.util;

import android.os.AsyncTask;
import android.util.Log;

import de.solrera.fobi.Constants;
import de.solrera.fobi.domain.suche.FobiSucheFragment;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lädt die aktiven Ärztekammern als JSON-Objekt, dessen Schlüssel die dreistelligen Kammer-Codes
 * sind, und legt es in FobiSucheFragment.activeAerztekammern ab. Schlägt der Download fehl,
 * bleibt das übergebene Objekt erhalten.
 */
public class DownloadActiveAerztekammerAsJsonTask extends AsyncTask<JSONObject, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        HttpConnection httpConnection = new HttpConnection();
        httpConnection.sendGET(Constants.urlFobiSucheActiveAerztekammern());
        if (httpConnection.statusCode == HttpURLConnection.HTTP_OK) {
            try {
                return new JSONObject(httpConnection.responseString);
            } catch (JSONException e) {
                Log.e("ActiveAerztekammer", "Error parsing data " + e.toString());
            }
        }
        return params[0];
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        FobiSucheFragment.activeAerztekammern = result;
    }
}
