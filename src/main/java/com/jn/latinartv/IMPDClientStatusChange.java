/*
 * Declares one no-argument callback, changed(), for implementers to be notified.
 */
package com.jn.latinartv;

public interface IMPDClientStatusChange
{
	public void changed();
}
