package de.solrera.fobi.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HttpConnection ist eine Hilfsklasse, welche GET-Anfragen an einen Server über die Http Schnittstelle sendet
 *
 */
public class HttpConnection {

	/**
	 * These fields hold the outcome of the last sendGET. On failure they may keep earlier values,
	 * or statusCode may be set while responseString is not.
	 */
	public int statusCode = 0;
	public String responseString = null;
	public String encoding = "UTF-8";

	/**
	 * Sendet einen Http-GET-Befehl an den Server
	 * @param url angefragte URL
	 */
	public void sendGET(String url) {

		// Every exception is only logged, so callers have to check statusCode and responseString
		// themselves.
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);

			// Execute the request
			HttpResponse response = httpclient.execute(httpGet);

			// The status is recorded before the body is read, so bodies of error responses are
			// read as well.
			statusCode = response.getStatusLine().getStatusCode();

			// Read the raw data
			HttpEntity entity = response.getEntity();
			InputStream inputstream = entity.getContent();

			// Convert the buffer to a readable string; the reader and the stream are closed on
			// every path.
			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputstream, encoding))) {
				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = bufferedReader.readLine()) != null) {
					// Every line gets a trailing newline, so "\r\n" line endings come back as "\n".
					sb.append(line).append("\n");
				}

				responseString = sb.toString();
			}

		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}

	}
}
