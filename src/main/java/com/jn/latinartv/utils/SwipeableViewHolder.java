package com.jn.latinartv.utils;

import android.view.View;

/**
 * A row whose foreground view moves on a swipe, uncovering what lies behind it.
 */
public interface SwipeableViewHolder {
    View getForegroundView();
}
