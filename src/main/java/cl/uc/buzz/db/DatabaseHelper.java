package cl.uc.buzz.db;

import android.content.Context;

import com.sqlite.helper.SQLiteHelper;

/**
 * An helper for managing databases
 */
public final class DatabaseHelper extends SQLiteHelper {
	public DatabaseHelper(Context context) {
		super(context, "database", (byte) 0);
		// make the secondary refer to the primary one
		secondary = primary;

		// This runs on every construction. If no such database exists, the call just returns
		// false.
		context.deleteDatabase("transantiago");
	}
}
