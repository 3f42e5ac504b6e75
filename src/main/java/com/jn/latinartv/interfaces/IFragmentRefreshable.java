package com.jn.latinartv.interfaces;

/**
 * Marker for a fragment whose content can be refreshed by its host.
 */
public interface IFragmentRefreshable {
}
