/*
 * Holds one target id and target type pair, set only by the constructor.
 */
package com.jn.latinartv.data.favs;

public class FlagIdItem {

    private String target_id, target_type;

    public FlagIdItem(String target_id, String target_type) {
        this.target_id = target_id;
        this.target_type = target_type;
    }

}
