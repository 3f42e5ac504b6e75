/*
 * Fills the about screen with the app name and the version name from the build, using the theme
 * chosen in settings.
 */
package com.jn.latinartv.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jn.latinartv.BuildConfig;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;

/**
 * Shows the app name and version.
 */
public class ActivityAbout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views inflated afterwards use it.
        setTheme(Utils.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.textAppName)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.textVersion)).setText(BuildConfig.VERSION_NAME);
    }
}
