/*
 * Pairs a station with one alarm's hour, minute, weekdays and flags; it has no logic of its own.
 */
package com.jn.latinartv.data;

import java.util.ArrayList;

public class DataRadioStationAlarm {


    public DataRadioStation station;
    public int hour;
    public int minute;
    public int id;
    public boolean repeating;
    public boolean enabled;
    public ArrayList<Integer> weekDays;


}
