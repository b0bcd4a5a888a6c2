/*
 * Stand-in for the media store of a device that the app targets (SDK 23), for runs under
 * Robolectric, whose own media store follows SDK 35's scoped storage and refuses the file paths
 * that the app registers. It records the rows that it is given and answers a query for one of
 * them by id. Register it with Robolectric.setupContentProvider(MediaStoreProvider.class,
 * MediaStore.AUTHORITY).
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

	public static final List<ContentValues> rows = new ArrayList<>();

	@Override
	public boolean onCreate() {
		rows.clear();
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		rows.add(values);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Selection and order are ignored here, while the real media store filters and sorts by
		// them.
		ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
		MatrixCursor cursor = new MatrixCursor(projection);
		MatrixCursor.RowBuilder builder = cursor.newRow();
		for (String column : projection)
			builder.add(row.get(column));
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
