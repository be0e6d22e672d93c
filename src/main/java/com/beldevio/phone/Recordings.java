/*
 * Records call audio as MP3, one open stream per caller-chosen key, and later lets callers
 * describe, read, delete or open the finished recordings by an identifier string. start() opens
 * the output (a pending MediaStore row on API 29+, a plain file below) and stores it in the shared
 * map. append() writes encoded chunks into it, and finish() closes it and then discards it or
 * publishes it and returns the identifier. The map-touching methods are synchronized on the class,
 * so chunks and stops from different threads cannot interleave. info(), read(), delete() and
 * viewIntent() act only on identifiers that pass allowed().
 */
package com.beldevio.phone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Call recordings.
 *
 * Files are written as MP3 at "BELDEVIO Recordings"/<account>/YYYY-MM/, grouped by account and
 * month:
 *  - API 29+ through MediaStore (IS_PENDING) in the shared "Music" folder.
 *  - API <= 28 in the app's external files directory for music.
 */
final class Recordings {

  /** Shared by storage, file provider, and the plugin's path validation. */
  static final String FOLDER = "BELDEVIO Recordings";

  // Recordings smaller than this are discarded as failed call attempts.
  private static final long MIN_BYTES = 2048;

  /** One in-progress recording. */
  private static final class Active {
    /**
     * Exactly one of uri and file is non-null, decided by the API level at start(); finish()
     * branches on uri to choose the storage path.
     */
    final Uri uri; // API 29+
    final File file; // API <= 28
    final OutputStream out;
    /**
     * Counts only bytes whose write succeeded, so a recording whose writes all failed is judged
     * against MIN_BYTES as empty.
     */
    long bytes;

    Active(Uri uri, File file, OutputStream out) {
      this.uri = uri;
      this.file = file;
      this.out = out;
    }
  }

  /**
   * Open recordings by caller key; an entry lives from a successful start() until finish() removes
   * it.
   */
  private static final Map<String, Active> active = new HashMap<>();

  private Recordings() {}

  /**
   * Keeps only letters, digits, underscore, dot and hyphen and caps the result at 40 characters;
   * for example "+49 (30) 123" becomes "4930123", and null or a fully stripped value becomes
   * "unknown".
   */
  private static String safe(String value) {
    String s = value == null ? "" : value.replaceAll("[^0-9A-Za-z_.-]", "");
    if (s.length() > 40) s = s.substring(0, 40);
    return s.isEmpty() ? "unknown" : s;
  }

  /**
   * Starts a recording. Returns false when storage is unavailable — the call itself is unaffected.
   * @param account the logged-in account (folder level); the phone number is part of the file name.
   * @param anchor call begin (epoch millis); when saving a call after the fact, this pins the file
   *     name and month folder to the conversation's real date instead of "now".
   */
  static synchronized boolean start(Context context, String key, String account,
      String number, boolean incoming, long anchor) {
    // A second start() for a key that is already recording keeps the existing stream and still
    // reports success.
    if (active.containsKey(key)) return true;
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(anchor > 0 ? anchor : System.currentTimeMillis());
    // Calendar.MONTH is zero-based, hence the +1: the first month yields "01". Folder and file
    // name come from the same calendar, so a file always lands in the folder of its own start
    // month.
    String month = String.format(
        java.util.Locale.ROOT,
        "%04d-%02d",
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1);
    String name = String.format(
        java.util.Locale.ROOT,
        "%04d-%02d-%02d_%02d-%02d-%02d_%s_%s.mp3",
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH),
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),
        calendar.get(Calendar.SECOND),
        incoming ? "from" : "to",
        safe(number));
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(
            MediaStore.MediaColumns.RELATIVE_PATH,
            Environment.DIRECTORY_MUSIC + "/" + FOLDER + "/" + safe(account) + "/" + month + "/");
        // IS_PENDING=1 keeps the row hidden from other apps while it is being written; finish()
        // clears it only for kept recordings.
        values.put(MediaStore.Audio.Media.IS_PENDING, 1);
        ContentResolver resolver = context.getContentResolver();
        Uri uri =
            resolver.insert(MediaStore.Audio.Media.getContentUri("external_primary"), values);
        if (uri == null) return false;
        // When no stream can be opened, the row just inserted is deleted, so a failed start leaves
        // no empty entry behind.
        OutputStream out;
        try {
          out = resolver.openOutputStream(uri, "w");
        } catch (Exception e) {
          out = null;
        }
        if (out == null) {
          resolver.delete(uri, null, null);
          return false;
        }
        active.put(key, new Active(uri, null, out));
        return true;
      }
      // The legacy layout mirrors the MediaStore one, root/account/month under the app-specific
      // music directory, and is created on demand.
      File dir = new File(legacyRoot(context), safe(account) + File.separator + month);
      if (!dir.isDirectory() && !dir.mkdirs()) return false;
      File file = new File(dir, name);
      // The file system does not rename duplicates, so a counter goes before the extension: an
      // existing name.mp3 leads to name-2.mp3, then name-3.mp3.
      int n = 2;
      while (file.exists()) {
        file = new File(dir, name.replace(".mp3", "-" + n++ + ".mp3"));
      }
      active.put(key, new Active(null, file, new FileOutputStream(file)));
      return true;
    } catch (Exception e) {
      return false; // e.g. out of space; the call continues unrecorded.
    }
  }

  /** Appends one encoded MP3 frame block to the recording of 'key'. */
  static synchronized void append(String key, byte[] chunk) {
    Active session = active.get(key);
    // Unknown keys (never started or already finished) and empty chunks are ignored.
    if (session == null || chunk == null || chunk.length == 0) return;
    try {
      session.out.write(chunk);
      session.bytes += chunk.length;
    } catch (IOException ignored) {
      // Disk full or the stream is dead: the recording is lost, but the call must go on.
    }
  }

  /**
   * Stops a recording. Files shorter than MIN_BYTES are removed here instead of being left
   * behind in the user's storage.
   * @return identifier usable as plugin path (content:// URI on API 29+, absolute path on older),
   *     or null when the recording never started or was discarded as too short.
   */
  static synchronized String finish(Context context, String key) {
    // Removing first means a repeated finish() for the same key returns null and touches nothing.
    Active session = active.remove(key);
    if (session == null) return null;
    try {
      // A failing close is ignored; the size check below still decides whether the recording is
      // kept.
      session.out.close();
    } catch (IOException ignored) {
    }
    ContentResolver resolver = context.getContentResolver();
    // For example, a session that received only 1500 bytes has its row or file deleted and yields
    // null.
    if (session.bytes < MIN_BYTES) {
      if (session.uri != null) resolver.delete(session.uri, null, null);
      else session.file.delete();
      return null;
    }
    // Clearing IS_PENDING publishes the row so other apps can see it; the content URI string is
    // the identifier handed back.
    if (session.uri != null) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Audio.Media.IS_PENDING, 0);
      resolver.update(session.uri, values, null, null);
      return session.uri.toString();
    }
    return session.file.getAbsolutePath();
  }

  /** Stops every open recording. */
  static synchronized void finishAll(Context context) {
    // Keys are copied first because finish() removes entries from this same map during the loop.
    String[] keys = active.keySet().toArray(new String[0]);
    for (String key : keys) finish(context, key);
  }

  private static File legacyRoot(Context context) {
    return new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), FOLDER);
  }

  /**
   * Identifiers are only accepted as MediaStore content URIs or as MP3 files under the legacy
   * recordings folder.
   */
  private static boolean allowed(Context context, String identifier) {
    // Refusing null here lets every public method below call startsWith() on the identifier
    // afterwards.
    if (identifier == null) return false;
    // Any content URI of the media provider is accepted without a further path check.
    if (identifier.startsWith("content://media/")) return true;
    try {
      // Canonical paths resolve ".." and symbolic links before the prefix test, and the trailing
      // separator keeps a sibling folder whose name merely begins with the root name from
      // matching.
      String root = legacyRoot(context).getCanonicalPath() + File.separator;
      return new File(identifier).getCanonicalPath().startsWith(root) && identifier.endsWith(".mp3");
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Describes a recording for the plugin as exists, size, name and display path; the defaults come
   * back unchanged when the identifier is refused, the query finds no row, or it throws.
   */
  static JSObject info(Context context, String identifier) {
    JSObject result = new JSObject();
    result.put("exists", false);
    result.put("size", 0);
    result.put("name", "");
    result.put("display", "");
    if (!allowed(context, identifier)) return result;
    if (identifier.startsWith("content://")) {
      // RELATIVE_PATH exists only from API 29; below that the display value is the bare file name.
      String[] columns =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
              ? new String[] {
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.RELATIVE_PATH
              }
              : new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
      try (Cursor cursor =
          context.getContentResolver().query(Uri.parse(identifier), columns, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          String name = cursor.getString(0);
          // Column index 2 exists only in the three-column projection.
          String folder = columns.length > 2 ? cursor.getString(2) : null;
          result.put("exists", true);
          result.put("size", cursor.getLong(1));
          result.put("name", name == null ? "" : name);
          result.put("display", (folder == null ? "" : folder) + (name == null ? "" : name));
        }
      } catch (RuntimeException ignored) {
      }
    } else {
      // Legacy identifiers are absolute paths, so the path itself doubles as the display value.
      File file = new File(identifier);
      result.put("exists", file.isFile());
      result.put("size", file.isFile() ? file.length() : 0);
      result.put("name", file.getName());
      result.put("display", identifier);
    }
    return result;
  }

  /** @return file bytes, or null when not allowed, absent, or larger than maxBytes. */
  static byte[] read(Context context, String identifier, int maxBytes) throws IOException {
    // Refused identifiers return null before any stream is opened.
    if (!allowed(context, identifier)) return null;
    InputStream in;
    if (identifier.startsWith("content://")) {
      in = context.getContentResolver().openInputStream(Uri.parse(identifier));
    } else {
      in = new java.io.FileInputStream(identifier);
    }
    if (in == null) return null;
    try (in) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      // The limit is checked after each block of up to 65536 bytes: with maxBytes 100000 the
      // second full block (131072 bytes buffered) aborts, while a file of exactly maxBytes is
      // returned whole.
      byte[] tmp = new byte[65536];
      int n;
      while ((n = in.read(tmp)) != -1) {
        buffer.write(tmp, 0, n);
        if (buffer.size() > maxBytes) return null;
      }
      return buffer.toByteArray();
    }
  }

  /**
   * Returns true only when a MediaStore row or the file was actually removed; provider errors are
   * reported as false.
   */
  static boolean delete(Context context, String identifier) {
    if (!allowed(context, identifier)) return false;
    try {
      if (identifier.startsWith("content://")) {
        return context.getContentResolver().delete(Uri.parse(identifier), null, null) > 0;
      }
      return new File(identifier).delete();
    } catch (RuntimeException e) {
      return false;
    }
  }

  /** Ready-to-start view intent for opening a stored recording in an external audio app. */
  static Intent viewIntent(Context context, String identifier) {
    if (!allowed(context, identifier)) return null;
    Uri uri;
    if (identifier.startsWith("content://")) {
      uri = Uri.parse(identifier);
    } else {
      // Plain files are wrapped in a content URI from the app's FileProvider, whose authority is
      // the package name plus ".fileprovider"; the read grant lets the receiving app open it.
      uri =
          FileProvider.getUriForFile(
              context, context.getPackageName() + ".fileprovider", new File(identifier));
    }
    return new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "audio/mpeg")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
  }
}
