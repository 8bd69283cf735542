/*
 * Keeps file-scheme links inside the WebView and hands every other URL, including ones without a
 * scheme, to the subclass's launchExternalBrowser; returning true tells the WebView the navigation
 * was handled.
 */
package de.solrera.fobi.util;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class CustomWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view,String url){
        if("file".equalsIgnoreCase(Uri.parse(url).getScheme())) {
            view.loadUrl(url);
        }else {
            launchExternalBrowser(url);
        }
        return true;
    }

    public abstract void launchExternalBrowser(String url);
}
