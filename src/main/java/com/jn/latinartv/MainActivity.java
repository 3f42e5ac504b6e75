package com.jn.latinartv;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main screen. Skeleton for now: only its layout.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_stations);
    }
}
