/*
 * Shows a fixed list of four social links in a ListView. onCreate applies the saved theme, sets
 * the layout and toolbar, and attaches a SocialAdapter, and then addData fills that adapter with
 * hard-coded entries. Each entry holds a name, a URL and a drawable resource id, and they are
 * added in the order Facebook, Twitter, Telegram, Web.
 */
package com.jn.latinartv.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.adapters.SocialAdapter;
import com.jn.latinartv.data.SocialData;

public class SocialActivity extends AppCompatActivity {

    private SharedPreferences sharedPref;
    private SocialAdapter socialAdapter;
    private ListView lv; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // setting up preferences
        if (sharedPref == null) {
            // Passing false writes the XML defaults only if they were never applied, keeping
            // stored choices.
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
            sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // Set before setContentView so the inflated layout uses the chosen theme.
        setTheme(Utils.getThemeResId(this));

        setContentView(R.layout.activity_social);
        setSupportActionBar(findViewById(R.id.toolbar));
        
        // The field is null on every new instance, so each onCreate builds a new adapter.
        if (socialAdapter == null) {
            socialAdapter = new SocialAdapter(this, R.layout.item_social);
        }

        lv = findViewById(R.id.listViewSocial);
        lv.setAdapter(socialAdapter);
        // Must come after setAdapter, because addData reads the adapter back from the list view.
        addData();
    }

    /**
     * Nothing is added while lv is null; otherwise the four entries are appended to the adapter.
     */
    private void addData() {
        if (lv != null) {
            final SocialAdapter adapter = (SocialAdapter) lv.getAdapter();

            SocialData s1 = new SocialData();
            s1.name = "Facebook";
            s1.url = "https://www.facebook.com/exampleradio";
            s1.image = R.drawable.facebook_box;

            SocialData s2 = new SocialData();
            s2.name = "Twitter";
            s2.url = "https://twitter.com/exampleradio";
            s2.image = R.drawable.twitter_box;

            SocialData s3 = new SocialData();
            s3.name = "Telegram";
            s3.url = "https://t.me/exampleradio";
            s3.image = R.drawable.telegram_icon;

            SocialData s4 = new SocialData();
            s4.name = "Web";
            s4.url = "https://radio.example";
            s4.image = R.drawable.web_box;

            adapter.add(s1);
            adapter.add(s2);
            adapter.add(s3);
            adapter.add(s4);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
