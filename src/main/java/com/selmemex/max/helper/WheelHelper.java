/*
 * Selects the wheel position whose array entry equals a given string, using a linear scan that
 * stops at the first match.
 */
package com.selmemex.max.helper;

import kankan.wheel.widget.WheelView;

public class WheelHelper {
	/** Turns the wheel to the entry of array that equals value; an unknown value leaves it. */
	public static void setWheelCurrentItem(String value, String[] array, WheelView wheel) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(value)) {
				wheel.setCurrentItem(i);
				return;
			}
		}
	}
}
