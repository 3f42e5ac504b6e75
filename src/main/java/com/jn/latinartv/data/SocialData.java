/*
 * Holds a social link's name, url and an int image value.
 */
package com.jn.latinartv.data;

public class SocialData {

    public int image;
    public String name;
    public String url;
}
