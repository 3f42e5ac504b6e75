/*
 * Reads the recordings folder once in onCreate, so files added while the screen is open do not
 * appear. A tap builds a temporary station with a file URI and type audio, so the player service
 * plays the file the same way it plays a stream.
 */
package com.jn.latinartv.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jn.latinartv.PlayerService;
import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.adapters.ItemAdapterRecordings;
import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.data.DataRecording;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Lists the recordings, newest first; a tap plays one through the player service.
 */
public class RecordsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_records);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.records_title);
        setSupportActionBar(toolbar);

        ItemAdapterRecordings adapter = new ItemAdapterRecordings(this, R.layout.item_recording);
        // listFiles returns null when the folder is missing or cannot be read; the list then stays
        // empty and the empty view shows.
        File[] files = PlayerService.recordingsDir(this).listFiles();
        if (files != null) {
            // The reversed comparator puts the file with the latest modification time first.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            for (File file : files) {
                DataRecording recording = new DataRecording();
                recording.Name = file.getName();
                recording.Time = new Date(file.lastModified());
                adapter.add(recording);
            }
        }
        ListView list = findViewById(R.id.listRecords);
        list.setEmptyView(findViewById(R.id.emptyView));
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            DataRadioStation station = new DataRadioStation();
            station.name = adapter.getItem(position).Name;
            // The path is rebuilt from the folder and the shown name, so the name must stay the
            // file's exact name.
            station.url = Uri.fromFile(new File(PlayerService.recordingsDir(this), station.name)).toString();
            station.type = "audio";
            PlayerServiceUtil.play(station, this);
        });
    }
}
