package com.jn.latinartv;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.jn.latinartv.data.DataRadioStation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of stations kept in the default SharedPreferences under getSaveId(), as a JSON array of
 * DataRadioStation.toJson() objects. The constructor loads the stored list, so a fresh instance
 * can answer has() at once.
 */
public abstract class StationSaveManager {

    private final Context context;
    public List<DataRadioStation> listStations = new ArrayList<>();

    public StationSaveManager(Context context) {
        this.context = context;
        Load();
    }

    /**
     * Appends the station and saves, unless a station with the same id is already stored.
     */
    public void add(DataRadioStation station) {
        if (!has(station.id)) {
            listStations.add(station);
            Save();
        }
    }

    /**
     * Inserts the station at the front and saves.
     */
    public void addFront(DataRadioStation station) {
        listStations.add(0, station);
        Save();
    }

    /**
     * The stored station with this id, or null when there is none.
     */
    public DataRadioStation getById(String id) {
        for (DataRadioStation station : listStations) {
            if (TextUtils.equals(id, station.id)) {
                return station;
            }
        }
        return null;
    }

    public boolean has(String id) {
        return getById(id) != null;
    }

    /**
     * Puts station in place of the stored station with this id, at the same position.
     */
    public void replace(String id, DataRadioStation station) {
        DataRadioStation old = getById(id);
        if (old != null) {
            listStations.set(listStations.indexOf(old), station);
            Save();
        }
    }

    /**
     * Removes the station with this id and returns its old position, or -1 when it was not stored.
     */
    public int remove(String id) {
        DataRadioStation old = getById(id);
        if (old == null) {
            return -1;
        }
        int pos = listStations.indexOf(old);
        listStations.remove(pos);
        Save();
        return pos;
    }

    /**
     * Undo of remove: puts the station back at pos, clamped to the list bounds.
     */
    public void restore(DataRadioStation station, int pos) {
        listStations.add(Math.max(0, Math.min(pos, listStations.size())), station);
        Save();
    }

    public DataRadioStation[] getList() {
        return listStations.toArray(new DataRadioStation[0]);
    }

    protected void Save() {
        JSONArray array = new JSONArray();
        for (DataRadioStation station : listStations) {
            JSONObject json = station.toJson();
            if (json != null) {
                array.put(json);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(getSaveId(), array.toString()).apply();
    }

    private void Load() {
        String raw = PreferenceManager.getDefaultSharedPreferences(context).getString(getSaveId(), null);
        listStations = new ArrayList<>(Arrays.asList(DataRadioStation.DecodeJson(raw)));
    }

    protected abstract String getSaveId();
}
