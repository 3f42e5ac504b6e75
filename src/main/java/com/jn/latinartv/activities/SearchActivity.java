/*
 * Takes the search text from the intent extra written by getIntent, shows it as the toolbar
 * subtitle and hands it, with the empty and progress views, to AdapterSearch, which does the
 * loading and fills the list.
 */
package com.jn.latinartv.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.adapters.AdapterSearch;

/**
 * The stations whose name matches the query, page by page; a row opens the station's detail.
 */
public class SearchActivity extends AppCompatActivity {

    /**
     * Extra key shared by getIntent and onCreate; starting this screen another way leaves the
     * query null.
     */
    private static final String QUERY = "query";

    public static Intent getIntent(Context context, String query) {
        return new Intent(context, SearchActivity.class).putExtra(QUERY, query);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Null when the activity was started without the extra.
        String query = getIntent().getStringExtra(QUERY);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.action_search);
        toolbar.setSubtitle(query);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AdapterSearch(this, query, this,
                findViewById(R.id.emptyView), findViewById(R.id.progressSearch)));
    }
}
