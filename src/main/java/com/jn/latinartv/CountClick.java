/*
 * Counts clicks in the admobPreference file under the key trigger. Each run reads the stored value
 * (1 when the key is missing) and writes the next value, wrapping back to 1 after 15. When the
 * value read is exactly 15, onPostExecute sets the static loading flag.
 */
package com.jn.latinartv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CountClick extends AsyncTask<Void, Void, Void> {
    /**
     * The weak reference lets the task outlive its context without keeping the context in memory.
     */
    private final WeakReference<Context> mContext;
    private int interstitialTrigger;
    private SharedPreferences sharedPreferences;
    private static final String ARG_ADMOB_PREFERENCE = "admobPreference";
    private static final String ARG_TRIGGER = "trigger";
    private static final int ARG_TRIGGER_VALUE = 15;
    public static boolean loading;
    public CountClick(Context context) {
        mContext = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected Void doInBackground(Void... params) {
        interstitialTrigger = loadIntPreferences(ARG_ADMOB_PREFERENCE,ARG_TRIGGER);
        Log.d("Interstitial", "trigger: "+ interstitialTrigger);
        if (interstitialTrigger >= ARG_TRIGGER_VALUE) {
            saveIntPreferences(ARG_ADMOB_PREFERENCE, ARG_TRIGGER, 1); //trigger reset
        } else {
            saveIntPreferences(ARG_ADMOB_PREFERENCE, ARG_TRIGGER, interstitialTrigger + 1);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void nothing) {
        super.onPostExecute(nothing);
        // The value compared is the one read before the increment: after reading 14 and writing
        // 15, nothing happens; the next run reads 15, writes 1 and sets loading.
        if(interstitialTrigger == ARG_TRIGGER_VALUE) {loading = true;}
    }
    private void saveIntPreferences(String fileName, String key, int value) {
        // If the context is gone, the preferences object loaded earlier in this task is reused.
        if (mContext.get() != null) {
            sharedPreferences = mContext.get().getSharedPreferences(fileName,Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    private int loadIntPreferences(String fileName, String key) {
        if (mContext.get() != null) {
            sharedPreferences = mContext.get().getSharedPreferences(fileName,Context.MODE_PRIVATE);
        }
        // A missing key defaults to 1 for admobPreference and to 1000 for any other file.
        if(fileName.equals(ARG_ADMOB_PREFERENCE)) {
            return sharedPreferences.getInt(key, 1);
        } else {
            return sharedPreferences.getInt(key, 1000);
        }
    }
}
