/*
 * Holds a recording's name and time; Name starts empty and Time starts null.
 */
package com.jn.latinartv.data;

import java.util.Date;

public class DataRecording {

    public String Name;
    public Date Time;

    public DataRecording()
    {
        Name = "";
    }
}
