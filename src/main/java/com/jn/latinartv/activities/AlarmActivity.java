/*
 * The activity is its own alarm listener, so every change made through alarmManager calls changed,
 * which reloads the list from storage and redraws every row. Rows never edit the local list
 * themselves; onCreate calls changed once for the first fill and to set the empty view.
 */
package com.jn.latinartv.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jn.latinartv.R;
import com.jn.latinartv.RadioAlarmManager;
import com.jn.latinartv.Utils;
import com.jn.latinartv.data.DataRadioStationAlarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the station alarms (station, HH:MM, on/off): a tap switches one on or off, a long press
 * removes it.
 */
public class AlarmActivity extends AppCompatActivity implements RadioAlarmManager.Listener {

    private RadioAlarmManager alarmManager;
    /**
     * Local copy read by the adapter; only changed refills it, keeping the same list object.
     */
    private final List<DataRadioStationAlarm> alarms = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.alarms_title);
        setSupportActionBar(toolbar);
        emptyView = findViewById(R.id.emptyView);

        // Passing this as listener makes every toggle or removal below refresh the screen.
        alarmManager = new RadioAlarmManager(this, this);
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_alarm, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Each bind captures the alarm at that position; because changed rebinds every row
                // after a change, a later tap sees the saved enabled state.
                final DataRadioStationAlarm alarm = alarms.get(position);
                View row = holder.itemView;
                ((TextView) row.findViewById(R.id.textAlarmStation)).setText(alarm.station.name);
                ((TextView) row.findViewById(R.id.textAlarmTime)).setText(
                        String.format(Locale.US, "%02d:%02d", alarm.hour, alarm.minute));
                SwitchCompat switchAlarm = row.findViewById(R.id.switchAlarm);
                switchAlarm.setChecked(alarm.enabled);
                // Row and switch share one handler; the switch's own visual flip is then
                // overwritten when changed rebinds it with the saved value.
                View.OnClickListener toggle = v -> alarmManager.setEnabled(alarm.id, !alarm.enabled);
                row.setOnClickListener(toggle);
                switchAlarm.setOnClickListener(toggle);
                row.setOnLongClickListener(v -> {
                    alarmManager.remove(alarm.id);
                    // Returning true consumes the long press so it does not also count as a tap.
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return alarms.size();
            }
        };
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        changed();
    }

    @Override
    public void changed() {
        alarms.clear();
        alarms.addAll(alarmManager.getList());
        adapter.notifyDataSetChanged();
        // The empty view shows only when no alarms are stored.
        emptyView.setVisibility(alarms.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
