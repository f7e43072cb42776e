/*
 * Stands in for the phone's media provider (authority "media"), which Robolectric does not run.
 * It keeps the rows of content://media/external/images/media (_id, _data, _display_name,
 * mime_type, date_added, date_modified, is_pending) in a SQLite table and each picture's bytes in
 * the file its _data names (one of its own when the insert names none); it lists, opens and
 * deletes them. Register it: Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package com.selmemex.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
	private static final int IMAGES = 1, IMAGE = 2;
	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		matcher.addURI("media", "external/images/media", IMAGES);
		matcher.addURI("media", "external/images/media/#", IMAGE);
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT,"
				+ " date_added INTEGER, date_modified INTEGER, is_pending INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("images", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri item = ContentUris.withAppendedId(uri, db.insert("images", null, values));
		if (values.getAsString("_data") == null) {
			ContentValues data = new ContentValues();
			// The file goes under the app's own external files folder, not the shared Pictures
			// folder that the media provider uses.
			data.put("_data", new File(getContext().getExternalFilesDir("Pictures"), ContentUris.parseId(item) + ".jpg").getPath());
			update(item, data, null, null);
		}
		return item;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		try (Cursor c = query(uri, new String[] { "_data" }, selection, selectionArgs, null)) {
			while (c.moveToNext()) {
				new File(c.getString(0)).delete();
			}
		}
		return db.delete("images", where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("images", values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
			if (matcher.match(uri) != IMAGE || !c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			File file = new File(c.getString(0));
			file.getParentFile().mkdirs();
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}
	}

	private String where(Uri uri, String selection) {
		if (matcher.match(uri) != IMAGE) {
			return selection;
		}
		return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private String[] args(Uri uri, String[] selectionArgs) {
		if (matcher.match(uri) != IMAGE) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}
}
