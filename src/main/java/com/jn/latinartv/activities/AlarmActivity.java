package com.jn.latinartv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jn.latinartv.R;
import com.jn.latinartv.Utils;

/**
 * Lists the station alarms: toggle and delete. Skeleton for now: only its layout.
 */
public class AlarmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
    }
}
