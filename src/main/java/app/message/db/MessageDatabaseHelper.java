/*
 * Opens the SQLite database "MESSAGES" at schema version 1. The currently open connection is kept
 * in a public field that callers assign; closeDatabase closes it and does nothing when the field
 * is null.
 */
package app.message.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class MessageDatabaseHelper extends SQLiteOpenHelper {
	public SQLiteDatabase database;

	public MessageDatabaseHelper(Context context) {
		super(context, "MESSAGES", null, 1);
	}

	public void closeDatabase() {
		if (database != null) {
			database.close();
		}
	}
}
