package com.jn.latinartv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jn.latinartv.R;
import com.jn.latinartv.Utils;

/**
 * Lists the recordings; a tap plays one. Skeleton for now: only its layout.
 */
public class RecordsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
    }
}
