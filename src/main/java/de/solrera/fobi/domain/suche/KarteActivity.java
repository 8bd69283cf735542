/*
 * Shows a map in a WebView that loads an embedded OpenStreetMap view as soon as the activity is
 * created; the map's area is fixed by the bbox in the URL.
 */
package de.solrera.fobi.domain.suche;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import de.solrera.fobi.R;

/**
 * Zeigt eine Karte von Deutschland.
 */
public class KarteActivity extends AppCompatActivity {

    private static final String URL = "https://www.openstreetmap.org/export/embed.html?bbox=5.8,47.2,15.1,55.1&layer=mapnik";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.karte_activity);

        WebView webView = findViewById(R.id.webView);
        // The embedded map page is driven by JavaScript, so the WebView shows no working map
        // without it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(URL);
    }
}
