/*
 * Decodes byte packets from the band into counts, six-hour step records and a hex id, reading each
 * byte through getByteValue. Each method expects the packet type named in its comment, and only
 * parseActivity checks the type and length.
 */
package com.selmemex.max.helper;

import com.selmemex.max.been.HistoryHour;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.selmemex.max.splash.BluetoothActivity.getByteValue;

/** Reads the band's reply packets (see the band protocol). */
public class ParserHelper {
	/** 0x84: the count of stored days. */
	public static int parseActivityCount(byte[] value) {
		return getByteValue(value[1]);
	}

	/** 0x84: the sn of the oldest stored day. */
	public static int parseActivitySn(byte[] value) {
		return getByteValue(value[2]);
	}

	/** 0x85: six hours of one day, hours part*6 .. part*6+5; null when the packet is no record. */
	public static List<HistoryHour> parseActivity(byte[] value) {
		// At least 18 bytes are needed because the six two-byte counts start at offset 6 and end
		// at index 17; value[2] picks the quarter of the day, from 0 to 3.
		if (value == null || value.length < 18 || getByteValue(value[0]) != 0x85 || value[2] < 0 || value[2] > 3) {
			return null;
		}
		List<HistoryHour> list = new ArrayList<HistoryHour>();
		for (int i = 0; i < 6; i++) {
			Calendar date = Calendar.getInstance();
			date.clear();
			// The year is an offset from 2000 and the month counts from 1. clear() leaves seconds
			// and milliseconds at 0, so each date equals the hour start that DatabaseProvider
			// stores; part 2 with i 3 gives hour 15.
			date.set(2000 + getByteValue(value[3]), getByteValue(value[4]) - 1, getByteValue(value[5]),
					value[2] * 6 + i, 0, 0);
			// Steps come high byte first: bytes 0x01 and 0x2C give 300.
			int steps = getByteValue(value[6 + i * 2]) << 8 | getByteValue(value[7 + i * 2]);
			list.add(new HistoryHour(date, steps));
		}
		return list;
	}

	/** 0x86: the band id, bytes 1..6 as upper-case hex. */
	public static String parseZoon(byte[] value) {
		// Each of the six bytes becomes two hex digits, giving a 12-character string.
		StringBuilder zoon = new StringBuilder();
		for (int i = 1; i <= 6; i++) {
			zoon.append(String.format("%02X", getByteValue(value[i])));
		}
		return zoon.toString();
	}
}
