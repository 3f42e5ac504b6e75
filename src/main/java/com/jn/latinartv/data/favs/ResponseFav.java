/*
 * Groups lists of entity ids, entity types, uid strings and FlagIdItem entries, set only through
 * the constructor.
 */
package com.jn.latinartv.data.favs;

import java.util.List;

public class ResponseFav {

    private List<String> entity_id, entity_type, uid;
    private List<FlagIdItem> flag_id;

    public ResponseFav(List<String> entity_id, List<String> entity_type, List<String> uid, List<FlagIdItem> flag_id) {
        this.entity_id = entity_id;
        this.entity_type = entity_type;
        this.uid = uid;
        this.flag_id = flag_id;
    }

}
