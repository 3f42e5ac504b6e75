/*
 * Holds one group's id, title, description and logo, which Gson fills from the JSON keys in the
 * annotations.
 */
package com.jn.latinartv.data;

import com.google.gson.annotations.SerializedName;

public class GroupsData {

    @SerializedName("id")
    public String id;
    @SerializedName("description")
    public String description;
    @SerializedName("logo")
    public String logo;
    @SerializedName("title")
    public String title;


}
