/*
 * Holds one country entry; Gson fills each public field from the JSON key named in its annotation,
 * and every value, count included, stays text.
 */
package com.jn.latinartv.data;

import com.google.gson.annotations.SerializedName;

public class CountryData {


    @SerializedName("id")
    public String id;
    @SerializedName("twitter")
    public String twitter;
    @SerializedName("country")
    public String country;
    @SerializedName("count")
    public String count;
    @SerializedName("logo")
    public String logo;


}
