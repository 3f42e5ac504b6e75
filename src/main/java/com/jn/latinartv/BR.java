/*
 * Declares one binding constant, _all, whose value is zero.
 */
package com.jn.latinartv;

public class BR {
  public static final int _all = 0;
}
