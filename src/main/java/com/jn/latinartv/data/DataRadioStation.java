/*
 * Holds one radio station's data, with Gson annotations naming each field's JSON key, and also
 * converts to and from org.json by hand. DecodeJson turns a JSON array into stations,
 * DecodeJsonSingle turns one object into a station, and toJson writes the same seventeen keys that
 * both decoders read. None of these three methods reads or writes total_vote or genre, so those
 * keep whatever Gson or a caller sets. Failures are logged under TAG rather than thrown.
 */
package com.jn.latinartv.data;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataRadioStation {

    @SerializedName("id")
    public String id;

    @SerializedName("total_vote")
    public String total_vote;

    @SerializedName("changed")
    public String changed;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    /**
     * Boxed, so it stays null until set; the decoders fill it by parsing the key's text, so "4.5"
     * becomes 4.5f.
     */
    @SerializedName("average")
    public Float average;

    @SerializedName("url")
    public String url;

    @SerializedName("transmission")
    public String transmission;

    @SerializedName("logo")
    public String logo;

    @SerializedName("homepage")
    public String homepage;

    @SerializedName("whatsapp")
    public String whatsapp;

    @SerializedName("twitter")
    public String twitter;

    @SerializedName("facebook")
    public String facebook;

    @SerializedName("instagram")
    public String instagram;

    @SerializedName("youtube")
    public String youtube;

    @SerializedName("country")
    public String country;

    @SerializedName("genre")
    public String genre;

    @SerializedName("type")
    public String type;

    @SerializedName("weblink")
    public String weblink;

    /**
     * Log tag shared by all three conversion methods.
     */
    static final String TAG = "DATAStation";


    /**
     * Returns an empty array, never null, when RawData is null, blank or not a JSON array;
     * otherwise it returns one station per element that decodes in full.
     */
    public static DataRadioStation[] DecodeJson(String RawData) {

        List<DataRadioStation> Data = new ArrayList<>();

        if (RawData != null) {

            // isGraphic is false for empty or whitespace-only text, so such input skips parsing
            // and yields an empty array.
            if (TextUtils.isGraphic(RawData)) {

                JSONArray data;

                try {

                    // Throws JSONException unless the text is a JSON array; the outer catch logs
                    // it and Data stays empty.
                    data = new JSONArray(RawData);

                    for (int i = 0; i < data.length(); i++) {

                        // Per-element catch: a missing key, a non-object element or a non-numeric
                        // average drops only that element, so a five-element array with one bad
                        // entry gives four stations in their original order.
                        try {

                            JSONObject individualObject = data.getJSONObject(i);
                            DataRadioStation dataRadioStation = new DataRadioStation();

                            dataRadioStation.id = individualObject.getString("id");
                            dataRadioStation.changed = individualObject.getString("changed");
                            dataRadioStation.name = individualObject.getString("name");

                            dataRadioStation.description = individualObject.getString("description");
                            // A value of "4.5" gives 4.5f, while "abc" throws
                            // NumberFormatException, which the inner catch handles by skipping the
                            // element.
                            dataRadioStation.average = Float.valueOf(individualObject.getString("average"));
                            dataRadioStation.url = individualObject.getString("url");

                            dataRadioStation.transmission = individualObject.getString("transmission");
                            dataRadioStation.logo = individualObject.getString("logo");
                            dataRadioStation.homepage = individualObject.getString("homepage");

                            dataRadioStation.whatsapp = individualObject.getString("whatsapp");
                            dataRadioStation.twitter = individualObject.getString("twitter");
                            dataRadioStation.facebook = individualObject.getString("facebook");

                            dataRadioStation.instagram = individualObject.getString("instagram");
                            dataRadioStation.youtube = individualObject.getString("youtube");
                            dataRadioStation.country = individualObject.getString("country");

                            dataRadioStation.type = individualObject.getString("type");
                            dataRadioStation.weblink = individualObject.getString("weblink");

                            // Added only after every key has been read, so a partly filled station
                            // never reaches the result.
                            Data.add(dataRadioStation);

                        } catch (Exception e) {

                            Log.e(TAG, "DecodeJson() #2 " + e);

                        }

                    }

                } catch (JSONException e) {

                    Log.e(TAG, "DecodeJson() #1 " + e);

                }

            }

        }

        // Passing a zero-length array lets toArray allocate one of the list's exact size.
        return Data.toArray(new DataRadioStation[0]);

    }

    /**
     * Returns null for null, empty or whitespace-only input, for any JSONException, including
     * a missing key, and for a non-numeric average.
     */
    public static DataRadioStation DecodeJsonSingle(String RawData) {

        if (RawData != null) {

            if (TextUtils.isGraphic(RawData)) {

                JSONObject individualObject;
                // If any read after creation throws, this partly filled object is discarded and
                // the method falls through to return null.
                DataRadioStation dataRadioStation = null;

                try {

                    // Throws JSONException unless the text is a single JSON object, so array input
                    // yields null here.
                    individualObject = new JSONObject(RawData);
                    dataRadioStation = new DataRadioStation();

                    dataRadioStation.id = individualObject.getString("id");
                    dataRadioStation.changed = individualObject.getString("changed");
                    dataRadioStation.name = individualObject.getString("name");

                    dataRadioStation.description = individualObject.getString("description");
                    // Float.valueOf throws NumberFormatException on non-numeric text, caught below.
                    dataRadioStation.average = Float.valueOf(individualObject.getString("average"));
                    dataRadioStation.url = individualObject.getString("url");

                    dataRadioStation.transmission = individualObject.getString("transmission");
                    dataRadioStation.logo = individualObject.getString("logo");
                    dataRadioStation.homepage = individualObject.getString("homepage");

                    dataRadioStation.whatsapp = individualObject.getString("whatsapp");
                    dataRadioStation.twitter = individualObject.getString("twitter");
                    dataRadioStation.facebook = individualObject.getString("facebook");

                    dataRadioStation.instagram = individualObject.getString("instagram");
                    dataRadioStation.youtube = individualObject.getString("youtube");
                    dataRadioStation.country = individualObject.getString("country");

                    dataRadioStation.type = individualObject.getString("type");
                    dataRadioStation.weblink = individualObject.getString("weblink");


                    // Reached only when all seventeen keys were read.
                    return dataRadioStation;

                } catch (JSONException | NumberFormatException e) {

                    Log.e(TAG, "DecodeJsonSingle() " + e);

                }

            }

        }

        return null;


    }

    public DataRadioStation(List<DataRadioStation> Data) {

    }

    public DataRadioStation() {
    }

    /**
     * Builds an object with the same seventeen keys the decoders read, or returns null if any put
     * throws.
     */
    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();

        try {

            // put with a null value removes the key instead of writing JSON null, so null fields
            // are left out, and passing that output to DecodeJsonSingle returns null because of
            // the missing key.
            jsonObject.put("id", id);
            jsonObject.put("changed", changed);
            jsonObject.put("name", name);
            jsonObject.put("description", description);
            // average is written as a number; a NaN or infinite value, which Float.valueOf accepts
            // from text such as "NaN", makes put throw JSONException, so toJson returns null.
            jsonObject.put("average", average);
            jsonObject.put("url", url);
            jsonObject.put("transmission", transmission);
            jsonObject.put("logo", logo);
            jsonObject.put("homepage", homepage);
            jsonObject.put("whatsapp", whatsapp);
            jsonObject.put("twitter", twitter);
            jsonObject.put("facebook", facebook);
            jsonObject.put("instagram", instagram);
            jsonObject.put("youtube", youtube);
            jsonObject.put("country", country);
            jsonObject.put("type", type);
            jsonObject.put("weblink", weblink);

            return jsonObject;

        } catch (JSONException e) {

            Log.e(TAG, "toJson() " + e);

        }

        return null;

    }



}
