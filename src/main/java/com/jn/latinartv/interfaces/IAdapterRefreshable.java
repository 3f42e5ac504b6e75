package com.jn.latinartv.interfaces;

/**
 * Implemented by a screen that rebuilds its list when the adapter's data changed.
 */
public interface IAdapterRefreshable {
    void RefreshListGui();
}
