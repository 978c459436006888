/*
 * Declares an empty public class with no fields or methods.
 */
package com.renravo.sweetsleep;

public class DataBindingInfo {
}
