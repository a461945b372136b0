/*
 * Menu entry pairing a title with a selection flag that starts false.
 */
package com.renratix.models;

public class TripMenuItem {
	public String mTitle;
	public boolean selected;

	public TripMenuItem(String title) {
		mTitle = title;
		selected = false;
	}
}
