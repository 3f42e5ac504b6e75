/*
 * Declares an empty public class with no fields or methods.
 */
package com.jn.latinartv;

public class DataBindingTriggerClass {
}
