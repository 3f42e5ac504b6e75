/*
 * Shows a system time picker that starts at the current hour and minute, using the device's 12 or
 * 24-hour format, and passes the chosen time to the listener set with setCallback.
 */
package com.jn.latinartv;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Time picker dialog opened at the current time; the chosen time goes to the callback.
 */
public class TimePickerFragment extends DialogFragment {

    /**
     * Not kept in the saved state: setCallback must be called before the dialog is shown, and a
     * recreated fragment has no listener until it is set again.
     */
    private TimePickerDialog.OnTimeSetListener callback;

    public void setCallback(TimePickerDialog.OnTimeSetListener callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        return new TimePickerDialog(requireActivity(), callback, now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), DateFormat.is24HourFormat(requireActivity()));
    }
}
