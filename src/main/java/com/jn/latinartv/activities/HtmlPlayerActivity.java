/*
 * Shows a web page in a full-screen WebView, taking its address from the "tvurl" extra, with
 * JavaScript and DOM storage turned on so web players can run. Playback in the app's player
 * service is stopped first, and a spinner follows page loading through the WebViewClient
 * callbacks.
 */
package com.jn.latinartv.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;

public class HtmlPlayerActivity extends AppCompatActivity {
	
	private WebView myWebView;
    public String tvUrl;

	@Override

			protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html_player);

		// remove notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  

		PlayerServiceUtil.bind(this);

		// stop player
		PlayerServiceUtil.stop();

		//ProgressBar to indicate loading progress
		final ProgressBar progressBar = findViewById(R.id.progress_spinner_html);

		// Get extras from the previous activity
		Bundle extras = getIntent().getExtras();
		// Extras are read without a null check, so the launching intent must carry extras that
		// include a "tvurl" string.
		tvUrl = extras.getString("tvurl");

		// Create the component that will hold our browser
		// Tell the component where to load the file from
		myWebView = findViewById(R.id.webviewplayer);

		myWebView.setWebChromeClient(new WebChromeClient());
		final String userAgent = myWebView.getSettings().getUserAgentString();

		WebSettings webSettings = myWebView.getSettings();
		webSettings.setUserAgentString(userAgent);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);

		myWebView.setWebViewClient(new WebViewClient() {

			// Both error overloads hide the spinner so a failed load does not leave it showing.
			// The request-based form also fires for failing sub-resources, so one broken asset
			// hides it as well.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				progressBar.setVisibility(View.GONE);
			}
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				progressBar.setVisibility(View.GONE);
			}

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	// Shown at each page start, including redirects, and hidden again by
            	// onPageFinished or either error callback.
            	progressBar.setVisibility(View.VISIBLE);
            }
            
          
            	@Override
            	public void onPageFinished(WebView view, String url) {
            		progressBar.setVisibility(View.GONE);
            	}

           
		});

		myWebView.loadUrl(tvUrl);
		myWebView.setWebChromeClient(new WebChromeClient());

	}

	@Override
	public void onDestroy() {

		// The WebView is destroyed before super.onDestroy and before the service binding from
		// onCreate is released.
		if (myWebView != null) {
			myWebView.destroy();
		}
		PlayerServiceUtil.unBind(this);
		super.onDestroy();
	}

}
