package com.jn.latinartv.data;

import com.google.gson.annotations.SerializedName;

/**
 * Stream type (category) entry. icon is an image URL, or empty when there is none.
 */
public class DataStreams {

    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("icon")
    public String icon;

}
