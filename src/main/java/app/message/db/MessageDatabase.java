/*
 * Creates the local messages table and provides one update on it, marking a message read.
 * onUpgrade drops and recreates the table, so stored messages are lost whenever the schema version
 * changes. markAsRead works through the inherited `database` field, which the caller must open
 * first, for example with getWritableDatabase.
 */
package app.message.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class MessageDatabase extends MessageDatabaseHelper {
	/**
	 * Shared instance, created lazily by MessageListFragment.loadMessages.
	 */
	public static MessageDatabase instance;
	private static final String MESSAGES_TABLE = "messages";

	/**
	 * _id grows with each insert and gives the insertion order; message_id is the server's id and
	 * message_read holds 0 or 1.
	 */
	private static final String CREATE_MESSAGES_TABLE = "CREATE TABLE IF NOT EXISTS " + MESSAGES_TABLE
		+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
		+ ", message_id INTEGER"
		+ ", title TEXT"
		+ ", headline TEXT"
		+ ", thumb TEXT"
		+ ", image TEXT"
		+ ", link TEXT"
		+ ", body TEXT"
		+ ", survey TEXT"
		+ ", competition TEXT"
		+ ", receive_time INTEGER"
		+ ", message_read INTEGER );";

	public MessageDatabase(Context context) {
		super(context);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_MESSAGES_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE);
		database.execSQL(CREATE_MESSAGES_TABLE);
	}

	public int markAsRead(int messageId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("message_read", 1);
		// Every row with that message_id is marked; the returned row count is 0 when none match.
		return database.update(MESSAGES_TABLE, contentValues, "message_id=" + messageId, null);
	}
}
