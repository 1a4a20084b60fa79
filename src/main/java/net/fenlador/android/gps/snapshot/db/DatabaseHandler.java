/*
 * Keeps snapshots in one SQLite table and converts between Snapshot objects and rows. Writes go
 * through toValues, which omits the id so SQLite assigns it. Every read goes through query, which
 * selects the columns in COLUMNS order so toSnapshot can read them by position. Lookups, updates
 * and deletes by id all bind the id as a text argument to the same "id = ?" clause.
 */
package net.fenlador.android.gps.snapshot.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fenlador.android.gps.snapshot.Snapshot;

/**
 * Stores the snapshots in SQLite.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "snapshots.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "snapshots";
	/**
	 * This order must match the positions read in toSnapshot: 0 id, 1 name, 2 latitude, 3
	 * longitude, 4 timestamp.
	 */
	private static final String[] COLUMNS = { "id", "name", "latitude", "longitude", "timestamp" };
	private static final String WHERE_ID = "id = ?";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The timestamp is stored as epoch milliseconds in an INTEGER column. Every column but id
		// is NOT NULL, so a snapshot with a null name cannot be inserted.
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
				+ "latitude REAL NOT NULL, longitude REAL NOT NULL, timestamp INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only one version exists so far.
	}

	private ContentValues toValues(Snapshot snapshot) {
		ContentValues values = new ContentValues();
		values.put("name", snapshot.getName());
		values.put("latitude", snapshot.getLatitude());
		values.put("longitude", snapshot.getLongitude());
		// Milliseconds since the epoch, which toSnapshot turns back into a Date with getLong.
		values.put("timestamp", snapshot.getTimestamp().getTime());
		return values;
	}

	private Snapshot toSnapshot(Cursor cursor) {
		return new Snapshot(cursor.getInt(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3),
				new Date(cursor.getLong(4)));
	}

	private String[] idArgument(int id) {
		return new String[] { String.valueOf(id) };
	}

	public void addSnapshot(Snapshot snapshot) {
		// insertOrThrow throws SQLException when the insert fails, for example on a null name,
		// rather than returning -1.
		getWritableDatabase().insertOrThrow(TABLE, null, toValues(snapshot));
	}

	/**
	 * @return the snapshot with this id, or null when there is none
	 */
	public Snapshot getSnapshot(int id) {
		// The id is the primary key, so the list holds at most one snapshot.
		List<Snapshot> found = query(WHERE_ID, idArgument(id), null);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * @param sortByName by name when true, else in the order they were taken
	 */
	public List<Snapshot> getAllSnapshots(boolean sortByName) {
		// Ties fall back to id, so equal names or times keep insertion order. NOCASE puts "A"
		// before "b".
		return query(null, null, sortByName ? "name COLLATE NOCASE, id" : "timestamp, id");
	}

	private List<Snapshot> query(String selection, String[] selectionArgs, String orderBy) {
		List<Snapshot> snapshots = new ArrayList<Snapshot>();
		// A null selection reads every row.
		Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, selectionArgs, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				snapshots.add(toSnapshot(cursor));
			}
		} finally {
			// The cursor is closed in finally, so it is released even if a row conversion throws.
			cursor.close();
		}
		return snapshots;
	}

	public int getSnapshotCount() {
		// queryNumEntries returns a long, which is narrowed to int here.
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
	}

	public void updateSnapshot(Snapshot snapshot) {
		// Matches on the snapshot's own id, so a snapshot still holding id 0 from the short
		// constructors matches no row and nothing changes.
		getWritableDatabase().update(TABLE, toValues(snapshot), WHERE_ID, idArgument(snapshot.getId()));
	}

	public void deleteSnapshot(int id) {
		// An unknown id deletes nothing and raises no error.
		getWritableDatabase().delete(TABLE, WHERE_ID, idArgument(id));
	}

	public void deleteAllSnapshots() {
		// A null where clause deletes every row.
		getWritableDatabase().delete(TABLE, null, null);
	}
}
