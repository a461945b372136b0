/*
 * Listener receiving a selected year and month along with an int refPeg.
 */
package com.renratix.interfaces;

public interface DatePickerListener {

    void onDateSelected(int refPeg, int year, int month);
}
