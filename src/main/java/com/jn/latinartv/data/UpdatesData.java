/*
 * Holds one update entry that Gson fills from the annotated JSON keys; every field is text except
 * average, a boxed Float that stays null when its key is absent.
 */
package com.jn.latinartv.data;

import com.google.gson.annotations.SerializedName;

public class UpdatesData {

    @SerializedName("id")
    public String id;
    @SerializedName("changed")
    public String changed;
    @SerializedName("name")
    public String name;
    @SerializedName("info")
    public String info;
    @SerializedName("author")
    public String author;
    @SerializedName("logo")
    public String logo;
    @SerializedName("total_vote")
    public String total_vote;
    @SerializedName("average")
    public Float average;

}
