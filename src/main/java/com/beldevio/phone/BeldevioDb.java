/*
 * Keeps the app's call history and contacts in one SQLite database, opened as a process-wide
 * singleton. Two entry styles share it. query and batch run caller-supplied SQL with JSON
 * arguments bound by position through bind, and return rows or change counts. The static
 * addIncomingCall and contactName methods let native code log a call and look up a caller name.
 * Writes from addIncomingCall go through a single-thread executor, so they run one at a time in
 * submission order.
 */
package com.beldevio.phone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native call log and contacts store: an SQLite database with versioned
 * migrations, queried with JSON-bound arguments. WAL mode is enabled.
 */
final class BeldevioDb extends SQLiteOpenHelper {

  private static final String NAME = "beldevio.db";
  /**
   * Must be raised together with a new onUpgrade step; SQLiteOpenHelper compares it with the
   * stored schema version to choose between onCreate and onUpgrade.
   */
  private static final int VERSION = 2;

  private static final String[] SCHEMA_V1 = {
    "CREATE TABLE calls ("
      + " id TEXT PRIMARY KEY,"
      + " account TEXT NOT NULL,"
      + " direction TEXT NOT NULL CHECK (direction IN ('in', 'out')),"
      + " number TEXT NOT NULL,"
      + " name TEXT,"
      + " called_number TEXT,"
      + " started_at INTEGER NOT NULL,"
      + " answered_at INTEGER,"
      + " ended_at INTEGER NOT NULL,"
      + " duration INTEGER NOT NULL DEFAULT 0,"
      + " result TEXT NOT NULL,"
      + " sip_code INTEGER,"
      + " reason TEXT,"
      + " seen INTEGER NOT NULL DEFAULT 1,"
      + " transcript TEXT)",
    "CREATE INDEX idx_calls_started ON calls (started_at DESC)",
    "CREATE INDEX idx_calls_number ON calls (number)",
    "CREATE INDEX idx_calls_unseen ON calls (seen) WHERE seen = 0",
    "CREATE TABLE contacts ("
      + " id TEXT PRIMARY KEY,"
      + " name TEXT NOT NULL,"
      + " number TEXT NOT NULL,"
      + " created_at INTEGER NOT NULL,"
      + " updated_at INTEGER NOT NULL)",
    "CREATE INDEX idx_contacts_number ON contacts (number)",
  };

  private static final String[] SCHEMA_V2 = {
    "ALTER TABLE calls ADD COLUMN recording_path TEXT",
    "ALTER TABLE calls ADD COLUMN caller_id TEXT",
  };

  private static BeldevioDb instance;

  static synchronized BeldevioDb get(Context context) {
    // The application context is kept so the singleton does not hold an Activity.
    if (instance == null) instance = new BeldevioDb(context.getApplicationContext());
    return instance;
  }

  private BeldevioDb(Context context) {
    super(context, NAME, null, VERSION);
    // Set before any database is opened, so the first open already uses write-ahead logging.
    setWriteAheadLoggingEnabled(true);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    for (String sql : SCHEMA_V1) db.execSQL(sql);
    // A fresh install applies every schema step in order and ends with the same columns as an
    // upgraded one.
    for (String sql : SCHEMA_V2) db.execSQL(sql);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Version 1 databases gain only the v2 columns; existing rows get NULL in both.
    if (oldVersion < 2) for (String sql : SCHEMA_V2) db.execSQL(sql);
  }

  /** Runs any SQL with bound arguments and returns the rows as JSON-typed values. */
  JSArray query(String sql, JSONArray args) {
    SQLiteDatabase db = getWritableDatabase();
    JSArray rows = new JSArray();

    // rawQueryWithFactory is given no string arguments, and the factory binds the JSON values
    // directly into the compiled query. This keeps numbers and nulls typed instead of turning
    // every argument into text.
    SQLiteDatabase.CursorFactory factory = (dbRef, driver, table, query) -> {
      bind(query, args);
      return new SQLiteCursor(driver, table, query);
    };

    try (Cursor cursor = db.rawQueryWithFactory(factory, sql, null, null)) {
      String[] names = cursor.getColumnNames();
      while (cursor.moveToNext()) {
        JSObject row = new JSObject();
        for (int i = 0; i < names.length; i++) {
          // Column types are read per row, since SQLite can store different types in one column;
          // BLOB and NULL both become JSON null.
          switch (cursor.getType(i)) {
            case Cursor.FIELD_TYPE_INTEGER: row.put(names[i], cursor.getLong(i)); break;
            case Cursor.FIELD_TYPE_FLOAT: row.put(names[i], cursor.getDouble(i)); break;
            case Cursor.FIELD_TYPE_STRING: row.put(names[i], cursor.getString(i)); break;
            default: row.put(names[i], JSONObject.NULL); break;
          }
        }
        rows.put(row);
      }
    }
    return rows;
  }

  /** Runs the statements in one transaction and returns the rows changed.
   *  Binding mirrors `query`. */
  int batch(JSONArray statements) throws Exception {
    SQLiteDatabase db = getWritableDatabase();
    int changed = 0;
    // Every statement runs inside one transaction: any exception from parsing, compiling or
    // binding skips setTransactionSuccessful, so endTransaction rolls back all earlier statements
    // and the exception reaches the caller.
    db.beginTransaction();
    try {
      for (int s = 0; s < statements.length(); s++) {
        JSONObject entry = statements.getJSONObject(s);
        try (SQLiteStatement statement = db.compileStatement(entry.getString("sql"))) {
          bind(statement, entry.optJSONArray("args"));
          // executeUpdateDelete returns rows changed by INSERT, UPDATE or DELETE; the counts of
          // all statements are added together.
          changed += statement.executeUpdateDelete();
        }
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return changed;
  }

  // ── native CDR writes ───────────────────────────────────────────────────

  // Single writer thread: inserts run one at a time.
  private static final ExecutorService writer = Executors.newSingleThreadExecutor();

  /**
   * Asynchronously inserts an unanswered incoming call. Missed calls are
   * stored as unseen. `committed`, if given, runs on the main thread
   * afterwards, even if the insert failed.
   */
  static void addIncomingCall(
    Context appContext,
    String account,
    String number,
    String name,
    String calledNumber,
    long startedAt,
    String result,
    String reason,
    Runnable committed
  ) {
    final Context context = appContext.getApplicationContext();
    writer.execute(() -> {
      try {
        ContentValues values = new ContentValues();
        values.put("id", UUID.randomUUID().toString());
        // An account of null is stored as an empty string to meet the NOT NULL column.
        values.put("account", account == null ? "" : account);
        values.put("direction", "in");
        values.put("number", number);
        if (name != null && !name.isEmpty()) values.put("name", name); else values.putNull("name");
        if (calledNumber != null && !calledNumber.isEmpty()) values.put("called_number", calledNumber); else values.putNull("called_number");
        values.put("started_at", startedAt);
        values.putNull("answered_at");
        // The end time is taken when the insert runs, not when it was queued.
        values.put("ended_at", System.currentTimeMillis());
        values.put("duration", 0);
        values.put("result", result);
        values.putNull("sip_code");
        if (reason == null) values.putNull("reason"); else values.put("reason", reason);
        // Only the result "missed" stores seen = 0, which is the set of rows the partial index
        // idx_calls_unseen covers.
        values.put("seen", "missed".equals(result) ? 0 : 1);
        get(context).getWritableDatabase().insert("calls", null, values);
      } catch (RuntimeException ignored) {
        // Best-effort.
      }
      // Posted outside the try, so the callback always runs, even after a failed insert.
      if (committed != null) new Handler(Looper.getMainLooper()).post(committed);
    });
  }

  /**
   * Looks up a contact name for a number: an exact match or a match on the
   * last 9 digits. Returns "" when there is none or the lookup fails.
   */
  static String contactName(Context context, String number) {
    // Example: "+1 (555) 123-4567" gives the digits "15551234567", and the tail becomes
    // "551234567".
    String digits = number == null ? "" : number.replaceAll("\\D", "");
    // Fewer than 6 digits is treated as no match, so short codes never hit contacts by suffix.
    if (digits.length() < 6) return "";
    String tail = digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    try {
      // The exact comparison uses the number as given, while the suffix test compares the last 9
      // characters of the stored number with the digit tail; a stored number with separators in
      // its last 9 characters matches only exactly.
      try (Cursor cursor = get(context).getReadableDatabase().rawQuery(
        "SELECT name FROM contacts WHERE number = ? OR (length(number) >= 9 AND substr(number, -9) = ?) LIMIT 1",
        new String[] { number, tail }
      )) {
        return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
      }
    } catch (RuntimeException ignored) {
      return "";
    }
  }

  /** Positional binding for JSON-sourced arguments. */
  private static void bind(SQLiteProgram program, JSONArray args) {
    // Null args means no binding, so a statement with placeholders then runs with them unbound.
    if (args == null) return;
    for (int i = 0; i < args.length(); i++) {
      Object value = args.opt(i);
      int slot = i + 1; // SQLite bind slots are 1-based
      if (value == null || value == JSONObject.NULL) {
        program.bindNull(slot);
      } else if (value instanceof Boolean) {
        program.bindLong(slot, (Boolean) value ? 1 : 0);
      } else if (value instanceof Integer || value instanceof Long) {
        program.bindLong(slot, ((Number) value).longValue());
      } else if (value instanceof Number) {
        // Example: 3.0 binds as the integer 3, and 2.5 as REAL. The 9e15 limit stays below 2^53,
        // the largest range in which a double still holds every whole number exactly.
        double number = ((Number) value).doubleValue();
        // Whole values bind as INTEGER; fractions and very large values as REAL.
        if (number == Math.rint(number) && Math.abs(number) < 9e15) {
          program.bindLong(slot, (long) number);
        } else {
          program.bindDouble(slot, number);
        }
      } else {
        // Strings and any other JSON value, such as nested objects or arrays, bind as their text
        // form.
        program.bindString(slot, value.toString());
      }
    }
  }
}
