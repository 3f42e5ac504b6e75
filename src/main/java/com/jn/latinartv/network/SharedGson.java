package com.jn.latinartv.network;

import com.google.gson.Gson;

/**
 * One Gson instance shared by every caller that turns data objects into JSON and back (Intent
 * extras).
 */
public class SharedGson {

    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
