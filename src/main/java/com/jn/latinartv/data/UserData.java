package com.jn.latinartv.data;

import com.google.gson.annotations.SerializedName;

/**
 * Signed-in user. image is an avatar URL, created the sign-up date as text, role e.g. "Free".
 */
public class UserData {

    @SerializedName("name")
    public String name;
    @SerializedName("image")
    public String image;
    @SerializedName("created")
    public String created;
    @SerializedName("role")
    public String role;

}
