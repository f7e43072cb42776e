/*
 * Pairs an hour's Calendar with its step count; there are no setters, and the constructor keeps
 * the caller's Calendar object itself.
 */
package com.selmemex.max.been;

import java.util.Calendar;

/** Steps walked in one hour; date is set to the start of that hour. */
public class HistoryHour {
	private Calendar date;
	private int steps;

	public HistoryHour(Calendar date, int steps) {
		this.date = date;
		this.steps = steps;
	}

	public Calendar getDate() { return date; }
	public int getSteps() { return steps; }
}
