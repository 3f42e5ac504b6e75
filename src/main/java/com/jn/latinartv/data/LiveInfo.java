package com.jn.latinartv.data;

/**
 * Live metadata of the playing stream (the ICY title).
 */
public class LiveInfo {

    private final String title;

    public LiveInfo(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
