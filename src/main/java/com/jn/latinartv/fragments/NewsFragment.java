/*
 * Embeds a Twitter timeline, for the list named by CountryActivity.COUNTRY_TWITTER, in a WebView,
 * themed light or dark by the "theme_name" preference. The page is a small HTML snippet with a
 * timeline anchor and the widget script, loaded against the twitter.com base URL. The
 * WebViewClient shows the progress bar while a page loads, hides it on finish or error, and sends
 * every link to an external app rather than navigating inside the view.
 */
package com.jn.latinartv.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.activities.CountryActivity;

public class NewsFragment extends Fragment {

    private SharedPreferences sharedPref;
    private WebView webView;
    private ProgressBar newsProgress;
    private String twColor;
    private static final String baseURl = "https://twitter.com";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Preferences are set up once per fragment instance; false for readAgain keeps values
        // already stored.
        if (sharedPref == null) {
            PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
            sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        View rootView = inflater.inflate(R.layout.fragment_news, container, false);

        if (Utils.isTablet(getActivity())) {
            Toolbar toolbar = ((CountryActivity) getContext()).findViewById(R.id.toolbar);
            ((AppCompatActivity)getContext()).setSupportActionBar(toolbar);
            toolbar.setSubtitle(R.string.pager_tweets);
        }

        newsProgress = rootView.findViewById(R.id.progressNews);

        webView = rootView.findViewById(R.id.timeline_webview);
        webView.getSettings().setDomStorageEnabled(true);
        webView.requestFocusFromTouch();
        // The timeline only renders through its script, which needs JavaScript and DOM storage.
        webView.getSettings().setJavaScriptEnabled(true);

        String theme = sharedPref.getString("theme_name", getResources().getString(R.string.theme_light));
        // Any theme other than the dark theme string, including a missing preference that falls
        // back to light, gives the light timeline.
        twColor = "light";
        if (theme.equals(getResources().getString(R.string.theme_dark))) {
            webView.setBackgroundColor(Color.BLACK);
            twColor = "dark";
        }

        final String html = "<a class=\"twitter-timeline\" "
                + "href=\"https://twitter.com/ExampleNetwork/lists/"
                + CountryActivity.COUNTRY_TWITTER + "\" " + "data-theme=" + twColor + "></a>"
                + "<script async src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script>";

        webView.setWebViewClient(new WebViewClient() {

            // Both error overloads are overridden because the platform calls one or the other
            // depending on API level; each only hides the progress bar.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                newsProgress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                newsProgress.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                newsProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                newsProgress.setVisibility(View.GONE);
                url = webView.getUrl();

            }

            // Returning true keeps the WebView from loading the URL itself; ACTION_VIEW hands it
            // to whatever app handles the link. The two overloads cover older and newer API
            // levels.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(i);
                return (true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
                view.getContext().startActivity(i);
                return (true);
            }
        });

        // The inline HTML is loaded with the site as base URL, so the page's origin and relative
        // references resolve against it.
        webView.loadDataWithBaseURL(baseURl, html, "text/html", "UTF-8", null);

        webView.setWebChromeClient(new WebChromeClient());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Releases the WebView's resources when the fragment's view is destroyed.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroyView();
    }
}
