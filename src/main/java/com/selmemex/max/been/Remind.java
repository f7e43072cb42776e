/*
 * Holds a profile's two reminder switches as stored in the remind table; both start at 1, so a
 * fresh Remind has both reminders off.
 */
package com.selmemex.max.been;

/** Reminder switches of a profile: 0 means on, 1 off. */
public class Remind {
	private int callRemindState = 1;
	private int SMSRemindState = 1;

	public int getCallRemindState() { return callRemindState; }
	public void setCallRemindState(int callRemindState) { this.callRemindState = callRemindState; }
	public int getSMSRemindState() { return SMSRemindState; }
	public void setSMSRemindState(int sMSRemindState) { SMSRemindState = sMSRemindState; }
}
