package com.selmemex.max.helper;

import com.selmemex.max.been.HistoryHour;

import java.util.List;

public class ParserHelper {
	public static int parseActivityCount(byte[] value) {
		return 0;
	}

	public static int parseActivitySn(byte[] value) {
		return 0;
	}

	public static List<HistoryHour> parseActivity(byte[] value) {
		return null;
	}

	public static String parseZoon(byte[] value) {
		return null;
	}
}
