/*
 * Wraps one SQLite database behind static methods that each open it through a shared helper. Step
 * data comes in by hour: insertHistoryHour or updateHistoryHour write history_hour rows keyed by
 * profile and the hour's start in milliseconds, then updateHistoryDates sums those rows into one
 * history_date row per day. Readers rebuild Calendars in the device's default time zone from those
 * milliseconds, so hour and day bounds follow the zone of the Calendars passed in. Profiles are
 * found by their unique name, and reminder rows by profile id with one row per profile.
 */
package com.selmemex.max.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.been.Remind;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The app's SQLite store: profiles, steps by hour (history_hour), steps by day (history_date) and
 * reminder switches (remind). Dates are stored as milliseconds: the start of the hour or the day.
 */
public class DatabaseProvider {
	private static final String DB_NAME = "wristband.db";
	private static DBHelper helper;
	private static Context helperContext;

	/**
	 * Creates the four tables on first open at version 1. The history tables have no key or unique
	 * constraint, so nothing in the schema stops two rows for the same profile and hour;
	 * updateHistoryDates keeps days single by deleting before it inserts.
	 */
	private static class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// name is UNIQUE, which is what lets queryProfile and updateProfile address a profile
			// by name; SQLiteDatabase.insert returns -1 instead of adding a row when the name is
			// taken.
			db.execSQL("CREATE TABLE profile (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, gender INTEGER,"
					+ " language TEXT, height REAL, weight REAL, datetime_begin INTEGER, datetime_end INTEGER)");
			db.execSQL("CREATE TABLE history_hour (profile_id INTEGER, date INTEGER, steps INTEGER)");
			db.execSQL("CREATE TABLE history_date (profile_id INTEGER, date INTEGER, steps INTEGER)");
			// profile_id is the primary key, so saveRemind's CONFLICT_REPLACE overwrites the row
			// instead of adding a second one.
			db.execSQL("CREATE TABLE remind (profile_id INTEGER PRIMARY KEY, call INTEGER, sms INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Keeps one helper for the application context and builds a new one only when that context
	 * changes; getWritableDatabase hands back the helper's open database after the first call.
	 * synchronized stops a network worker thread and the UI thread from building two helpers at
	 * once.
	 */
	private static synchronized SQLiteDatabase db(Context context) {
		// Comparing application contexts rather than the given context lets calls from different
		// activities share the same helper.
		if (helper == null || helperContext != context.getApplicationContext()) {
			helperContext = context.getApplicationContext();
			helper = new DBHelper(helperContext);
		}
		return helper.getWritableDatabase();
	}

	/** A copy of the calendar moved back to the start of its hour, or of its day. */
	public static Calendar startOf(Calendar calendar, int field) {
		// The clone leaves the caller's calendar untouched. Any field other than DAY_OF_MONTH is
		// treated as hour: 14:37:12.500 becomes 14:00:00.000, and with DAY_OF_MONTH it becomes
		// 00:00:00.000 of the same day.
		Calendar start = (Calendar) calendar.clone();
		if (field == Calendar.DAY_OF_MONTH) {
			start.set(Calendar.HOUR_OF_DAY, 0);
		}
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		return start;
	}

	/**
	 * Query arguments travel as strings. The date column has INTEGER affinity, so SQLite converts
	 * the millisecond text to a number before comparing, and it matches the stored long.
	 */
	private static String hour(Calendar date) {
		return String.valueOf(startOf(date, Calendar.HOUR_OF_DAY).getTimeInMillis());
	}

	private static String day(Calendar date) {
		return String.valueOf(startOf(date, Calendar.DAY_OF_MONTH).getTimeInMillis());
	}

	/**
	 * Adds one calendar day instead of 86,400,000 ms, so a day that a daylight-saving change makes
	 * 23 or 25 hours long still ends at the next midnight.
	 */
	private static String nextDay(Calendar date) {
		Calendar next = startOf(date, Calendar.DAY_OF_MONTH);
		next.add(Calendar.DAY_OF_MONTH, 1);
		return String.valueOf(next.getTimeInMillis());
	}

	/**
	 * Rebuilds a Calendar in the default time zone and locale from stored milliseconds.
	 */
	private static Calendar calendar(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	/**
	 * Leaves id out, so the table assigns it on insert and an update never rewrites it.
	 */
	private static ContentValues values(Profile profile) {
		ContentValues values = new ContentValues();
		values.put("name", profile.getName());
		values.put("gender", profile.getGender());
		values.put("language", profile.getLanguage());
		values.put("height", profile.getHeight());
		values.put("weight", profile.getWeight());
		values.put("datetime_begin", profile.getDatetimeBegin());
		values.put("datetime_end", profile.getDatetimeEnd());
		return values;
	}

	/**
	 * Returns every matching row ordered by id, which is insertion order. A null selection returns
	 * all profiles, and no match gives an empty list rather than null.
	 */
	private static List<Profile> profiles(Context context, String selection, String[] args) {
		List<Profile> list = new ArrayList<Profile>();
		Cursor c = db(context).query("profile", null, selection, args, null, null, "id");
		while (c.moveToNext()) {
			Profile p = new Profile();
			p.setID(c.getInt(c.getColumnIndexOrThrow("id")));
			p.setName(c.getString(c.getColumnIndexOrThrow("name")));
			p.setGender(c.getInt(c.getColumnIndexOrThrow("gender")));
			p.setLanguage(c.getString(c.getColumnIndexOrThrow("language")));
			p.setHeight(c.getDouble(c.getColumnIndexOrThrow("height")));
			p.setWeight(c.getDouble(c.getColumnIndexOrThrow("weight")));
			p.setDatetimeBegin(c.getInt(c.getColumnIndexOrThrow("datetime_begin")));
			p.setDatetimeEnd(c.getInt(c.getColumnIndexOrThrow("datetime_end")));
			list.add(p);
		}
		c.close();
		return list;
	}

	/**
	 * Returns the first match or null; because name is unique, there is at most one match.
	 */
	public static Profile queryProfile(Context context, String name) {
		List<Profile> list = profiles(context, "name = ?", new String[] { name });
		return list.isEmpty() ? null : list.get(0);
	}

	public static List<Profile> queryProfile(Context context) {
		return profiles(context, null, null);
	}

	public static void insertProfile(Context context, Profile profile) {
		db(context).insert("profile", null, values(profile));
	}

	/**
	 * name picks the row and profile supplies the new values, including any new name. No row with
	 * that name means nothing changes, and a new name already used by another row is rejected by
	 * the UNIQUE constraint.
	 */
	public static void updateProfile(Context context, String name, Profile profile) {
		db(context).update("profile", values(profile), "name = ?", new String[] { name });
	}

	/**
	 * Returns null when the profile has no remind row, so a missing row can be told apart from
	 * stored switch values.
	 */
	public static Remind queryRemind(Context context, int profileID) {
		Cursor c = db(context).query("remind", new String[] { "call", "sms" }, "profile_id = ?",
				new String[] { String.valueOf(profileID) }, null, null, null);
		Remind remind = null;
		if (c.moveToFirst()) {
			remind = new Remind();
			remind.setCallRemindState(c.getInt(0));
			remind.setSMSRemindState(c.getInt(1));
		}
		c.close();
		return remind;
	}

	public static void saveRemind(Context context, int profileID, Remind remind) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		values.put("call", remind.getCallRemindState());
		values.put("sms", remind.getSMSRemindState());
		// CONFLICT_REPLACE on the profile_id key makes this an insert-or-overwrite, so repeated
		// saves keep a single row.
		db(context).insertWithOnConflict("remind", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The stored hour that holds date, or null. */
	public static HistoryHour queryHistoryHour(Context context, int profileID, Calendar date) {
		// date is cut to its hour first, so any time from 14:00 to 14:59 finds the row stored for
		// 14:00.
		List<HistoryHour> list = historyHours(context, "profile_id = ? AND date = ?",
				new String[] { String.valueOf(profileID), hour(date) });
		return list.isEmpty() ? null : list.get(0);
	}

	/** The stored hours from from (included) to to (left out), oldest first. */
	public static List<HistoryHour> queryHistoryHour(Context context, int profileID, Calendar from, Calendar to) {
		// from is cut to its hour but to is used exactly as given. For example, from 09:20 to
		// 12:30 returns the rows for 09:00, 10:00, 11:00 and 12:00.
		return historyHours(context, "profile_id = ? AND date >= ? AND date < ?", new String[] {
				String.valueOf(profileID), hour(from), String.valueOf(to.getTimeInMillis()) });
	}

	private static List<HistoryHour> historyHours(Context context, String selection, String[] args) {
		List<HistoryHour> list = new ArrayList<HistoryHour>();
		// Sorting by date gives oldest first, and each row becomes a new HistoryHour with its own
		// Calendar.
		Cursor c = db(context).query("history_hour", new String[] { "date", "steps" }, selection, args, null,
				null, "date");
		while (c.moveToNext()) {
			list.add(new HistoryHour(calendar(c.getLong(0)), c.getInt(1)));
		}
		c.close();
		return list;
	}

	public static void insertHistoryHour(Context context, int profileID, HistoryHour historyHour) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		// The date is stored as the hour's start, parsed back from hour()'s text so writes use the
		// same rounding as the queries. Nothing here checks for a row already stored at that hour.
		values.put("date", Long.parseLong(hour(historyHour.getDate())));
		values.put("steps", historyHour.getSteps());
		db(context).insert("history_hour", null, values);
	}

	public static void updateHistoryHour(Context context, int profileID, HistoryHour historyHour) {
		ContentValues values = new ContentValues();
		values.put("steps", historyHour.getSteps());
		// Finds the row by the hour's start and changes only steps; with no stored row for that
		// hour nothing changes.
		db(context).update("history_hour", values, "profile_id = ? AND date = ?",
				new String[] { String.valueOf(profileID), hour(historyHour.getDate()) });
	}

	public static void deleteADayHistoryHour(Context context, int profileID, Calendar day) {
		// Deletes from the day's midnight up to, but not including, the next midnight as computed
		// by nextDay.
		db(context).delete("history_hour", "profile_id = ? AND date >= ? AND date < ?",
				new String[] { String.valueOf(profileID), day(day), nextDay(day) });
	}

	/** The steps stored for the day that holds date, 0 when none. */
	public static int queryHistoryDate(Context context, int profileID, Calendar date) {
		Cursor c = db(context).query("history_date", new String[] { "steps" }, "profile_id = ? AND date = ?",
				new String[] { String.valueOf(profileID), day(date) }, null, null, null);
		// If several rows exist for the day, only the first one read counts.
		int steps = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return steps;
	}

	/** Replaces the totals of the days that the hours fall on with the sums of their stored hours. */
	public static void updateHistoryDates(Context context, int profileID, List<HistoryHour> hours) {
		// The set keeps each day once, so a packet of six hours from one day causes one sum and
		// one row write.
		Set<String> days = new TreeSet<String>();
		for (HistoryHour historyHour : hours) {
			days.add(day(historyHour.getDate()));
		}
		for (String day : days) {
			Calendar date = calendar(Long.parseLong(day));
			// TOTAL gives 0.0 rather than NULL when no hours match, so getInt reads 0 and the day
			// is rewritten with 0 steps.
			Cursor c = db(context).rawQuery("SELECT TOTAL(steps) FROM history_hour WHERE profile_id = ? AND date >= ? AND date < ?",
					new String[] { String.valueOf(profileID), day, nextDay(date) });
			int steps = c.moveToFirst() ? c.getInt(0) : 0;
			c.close();
			// Deleting before inserting is what replaces the day's total, since history_date has
			// no key that an insert could conflict on.
			deleteHistoryDate(context, profileID, date);
			ContentValues values = new ContentValues();
			values.put("profile_id", profileID);
			values.put("date", Long.parseLong(day));
			values.put("steps", steps);
			db(context).insert("history_date", null, values);
		}
	}

	public static void deleteHistoryDate(Context context, int profileID, Calendar date) {
		db(context).delete("history_date", "profile_id = ? AND date = ?",
				new String[] { String.valueOf(profileID), day(date) });
	}

	/** Drops every hour after now: a band reports the rest of today as empty hours. */
	public static void deleteHistoryAfterNow(Context context, Calendar now) {
		// Compares against now's full milliseconds, so the current hour's row, stored at the
		// hour's start, stays.
		db(context).delete("history_hour", "date > ?", new String[] { String.valueOf(now.getTimeInMillis()) });
	}
}
