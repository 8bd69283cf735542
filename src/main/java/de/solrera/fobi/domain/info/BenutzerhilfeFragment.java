/*
 * Shows the app's help page by inflating this fragment's layout and loading an HTML file bundled
 * in the app's assets into the layout's WebView.
 */
package de.solrera.fobi.domain.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import de.solrera.fobi.R;

public class BenutzerhilfeFragment extends Fragment {

    /**
     * The android_asset URL prefix makes WebView read the page from the app's own assets rather
     * than the network.
     */
    private static final String URL = "file:///android_asset/benutzer_hilfe.html";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.benutzerhilfe_fragment, container, false);

        WebView webView = view.findViewById(R.id.webView);
        webView.loadUrl(URL);

        return view;
    }
}
