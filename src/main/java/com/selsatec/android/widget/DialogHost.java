/*
 * Declares DialogHost, an interface with no methods.
 */
package com.selsatec.android.widget;

public interface DialogHost {
}
