/*
 * Keeps the paths of converted files in one SQLite table, each row keyed by an auto-incremented id
 * that becomes the Media's MEDIA_ID. Rows are added on insert, removed by id, and read back in id
 * order, which is also the order they were inserted.
 */
package grant.video.converter.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import grant.video.converter.model.Media;

import java.util.ArrayList;

public class MediaDB extends SQLiteOpenHelper {

	static final String TABLE = "medias";

	public MediaDB(Context context) {
		// Schema version 1; because onUpgrade does nothing, raising this number leaves the
		// existing table exactly as it is.
		super(context, "medias.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Returns the new row's id. */
	public long insertMedia(Media media) {
		ContentValues values = new ContentValues();
		values.put("file_path", media.MEDIA_FILE_PATH);
		// SQLiteDatabase.insert returns -1 when the insert fails, so callers receive -1 rather
		// than an exception.
		return getWritableDatabase().insert(TABLE, null, values);
	}

	public void deleteMedia(Media media) {
		getWritableDatabase().delete(TABLE, "id = ?", new String[] { String.valueOf(media.MEDIA_ID) });
	}

	/** All rows, oldest first. */
	public ArrayList<Media> getAllMedia() {
		ArrayList<Media> medias = new ArrayList<Media>();
		// Passing null columns selects every column in declared order, so index 0 below is id and
		// index 1 is file_path.
		Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
		while (cursor.moveToNext()) {
			Media media = new Media();
			media.MEDIA_ID = cursor.getInt(0);
			media.MEDIA_FILE_PATH = cursor.getString(1);
			medias.add(media);
		}
		cursor.close();
		return medias;
	}
}
