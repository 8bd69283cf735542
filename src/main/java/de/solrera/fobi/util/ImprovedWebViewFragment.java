/*
 * Shows the URL passed under the "url" argument in a WebView created in code, with JavaScript
 * enabled. Through CustomWebViewClient, file-scheme links stay inside the view and other links
 * open via an ACTION_VIEW intent. The WebView object outlives the fragment's view. onDestroyView
 * only clears mIsWebViewAvailable, and the object itself is destroyed in onDestroy or replaced in
 * the next onCreateView. Pause and resume are forwarded to it.
 */
package de.solrera.fobi.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.solrera.fobi.BaseFragment;

public class ImprovedWebViewFragment extends BaseFragment {
    private WebView mWebView;
    private boolean mIsWebViewAvailable;
    private Activity mActivity;
    private String mUrl = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created, or this throws. A missing "url"
        // key leaves mUrl null.
        mUrl = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view recreated after onDestroyView still holds the old WebView, so that one is
        // destroyed before the new one replaces it.
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = new WebView(getContext());
        mIsWebViewAvailable = true;

        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new CustomWebViewClient() {

            @Override
            public void launchExternalBrowser(String url) {
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(launchBrowser);
            }
        });

        mWebView.loadUrl(mUrl);

        return mWebView;
    }

    /**
     * Loads the given url in the WebView
     * @param url The url to open in WebView
     */
    public void loadUrl(String url) {
        if (mIsWebViewAvailable) {
            // Storing url in mUrl makes a later recreated view reload this page instead of the
            // initial argument.
            getWebView().loadUrl(mUrl = url);
        } else {
            Log.w("ImprovedWebViewFragment", "WebView cannot be found. Check the view and fragment have been loaded.");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onDestroyView() {
        // From here on, getWebView returns null and loadUrl only logs a warning, until
        // onCreateView runs again.
        mIsWebViewAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    /**
     * Returns the WebView, or null if it is not available.
     */
    public WebView getWebView() {
        return mIsWebViewAvailable ? mWebView : null;
    }
}
