/*
 * Holds one show's text fields; with no annotations, any Gson mapping uses the field names as
 * keys.
 */
package com.jn.latinartv.data;

public class ShowsData {

    public String id;
    public String sid;
    public String type;
    public String station;
    public String title;
    public String description;
    public String illustration;

}
