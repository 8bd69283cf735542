/*
 * Shows the concept page by inflating a layout and loading a bundled asset HTML file into the
 * WebView found in it.
 */
package de.solrera.fobi.domain.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import de.solrera.fobi.R;

public class KonzeptionFragment extends Fragment {

    private static final String URL = "file:///android_asset/konzeption.html";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is looked up by id, so any layout used here must contain a view with the id
        // webView.
        View view = inflater.inflate(R.layout.benutzerhilfe_fragment, container, false);

        WebView webView = view.findViewById(R.id.webView);
        webView.loadUrl(URL);

        return view;
    }
}
