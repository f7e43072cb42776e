/*
 * Stands in for the phone's contacts provider (authority "com.android.contacts"), which Robolectric
 * does not run: it keeps phone rows inserted at ContactsContract.CommonDataKinds.Phone.CONTENT_URI
 * (display_name, data1 the number) and answers a PhoneLookup.CONTENT_FILTER_URI/<number> query
 * with those rows whose number matches. Register it: Robolectric.setupContentProvider(ContactsProvider.class,
 * "com.android.contacts").
 */
package com.selmemex.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {
	private final List<ContentValues> phones = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		phones.add(values);
		return ContentUris.withAppendedId(uri, phones.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// Any URI is taken as a phone lookup of its last segment; the selection, its arguments and
		// the sort order are ignored.
		String number = uri.getLastPathSegment();
		for (ContentValues phone : phones) {
			if (PhoneNumberUtils.compare(number, phone.getAsString(Phone.NUMBER))) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++) {
					// Columns are read under the names used at insert, so a projection asking for
					// PhoneLookup.NUMBER gets null, where the real lookup fills it.
					row[i] = phone.get(projection[i]);
				}
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
