/*
 * Turns an incoming SMS broadcast into message objects, one per PDU, and passes the intent's
 * format extra to createFromPdu; no PDUs gives an empty array.
 */
package com.selmemex.max.helper;

import android.content.Intent;
import android.telephony.SmsMessage;

public class MessageHelper {
	/** The messages of an SMS_RECEIVED intent, read from its "pdus" extra. */
	public static SmsMessage[] getMessagesFromIntent(Intent intent) {
		Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
		if (pdus == null) {
			return new SmsMessage[0];
		}
		String format = intent.getStringExtra("format");
		SmsMessage[] messages = new SmsMessage[pdus.length];
		for (int i = 0; i < pdus.length; i++) {
			messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
		}
		return messages;
	}
}
