package com.jn.latinartv.interfaces;

import com.jn.latinartv.data.DataRadioStation;

/**
 * Row events of a station list: a station opened, or swiped away.
 */
public interface OnItemClickListener {
    void onStationClick(DataRadioStation station);

    void onStationSwiped(DataRadioStation station);
}
