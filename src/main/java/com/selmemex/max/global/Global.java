/*
 * Holds app-wide constants: two number formats, zero-padded hour and minute lists built with df_1,
 * and language names.
 */
package com.selmemex.max.global;

import java.text.DecimalFormat;

public class Global {
	/** Bands advertise a name that starts with this prefix. */
	public static final String DEVICE_NAME = "MAX";
	/** Two-digit hours and minutes. */
	public static final DecimalFormat df_1 = new DecimalFormat("00");
	public static final DecimalFormat df_1_1 = new DecimalFormat("0.0");
	public static final String[] ARRAY_HOUR_23 = numbers(0, 23);
	public static final String[] ARRAY_HOUR_24 = numbers(1, 24);
	public static final String[] ARRAY_MINUTE_ONE = numbers(0, 59);
	public static final String[] ARRAY_LANGUAGE = { "English", "中文", "Español", "Français", "Deutsch" };

	/**
	 * Static fields are set up in the order they are declared, so df_1 must stay above the arrays
	 * that call this.
	 */
	private static String[] numbers(int from, int to) {
		String[] array = new String[to - from + 1];
		for (int i = from; i <= to; i++) {
			array[i - from] = df_1.format(i);
		}
		return array;
	}
}
