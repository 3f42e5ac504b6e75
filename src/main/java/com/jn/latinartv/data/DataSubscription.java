/*
 * Holds one subscription record; Gson maps each JSON key named in the annotations onto the
 * matching public field, and every value, starts and ends included, stays an unparsed String.
 */
package com.jn.latinartv.data;

import com.google.gson.annotations.SerializedName;

public class DataSubscription {


    @SerializedName("id")
    public String id;
    @SerializedName("starts")
    public String starts;
    @SerializedName("ends")
    public String ends;
    @SerializedName("state")
    public String state;
    @SerializedName("purchased")
    public String purchased;
    @SerializedName("billing")
    public String billing;
    @SerializedName("renewal")
    public String renewal;
}
