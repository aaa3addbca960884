package biz.renretec.nevnap.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the name database shipped in assets. Table names(day, lang, name, search): day is the
 * leap-year day index 1..366, lang the country (1 Hungary, 2 Romania) and search the name in lower
 * case with its accents folded.
 */
public class DataBaseHelper {

    private static final String DB_NAME = "nevnap.db";

    private final Context context;
    private SQLiteDatabase database;

    public DataBaseHelper(Context context) {
        this.context = context;
    }

    /**
     * Copies the database from assets into the app's databases folder unless it is there already.
     */
    public void createDataBase() throws IOException {
        final File file = context.getDatabasePath(DB_NAME);
        if (file.exists()) {
            return;
        }
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(DB_NAME); OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }

    public void openDataBase() throws SQLException {
        database = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * The names of that day joined with ", ", as the widget shows them.
     */
    public String getNamesString(int day, int lang) {
        return TextUtils.join(", ", getNames(day, lang));
    }

    public ArrayList<String> getNames(int day, int lang) {
        final ArrayList<String> names = new ArrayList<>();
        try (Cursor cursor = open().rawQuery("SELECT name FROM names WHERE day = ? AND lang = ? ORDER BY rowid",
                new String[]{String.valueOf(day), String.valueOf(lang)})) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    /**
     * The names starting with the query, which must be lower case with its accents folded, ordered
     * by day.
     */
    public List<DayResult> getDays(String query, int lang) {
        final List<DayResult> days = new ArrayList<>();
        try (Cursor cursor = open().rawQuery("SELECT day, lang, name FROM names WHERE lang = ? AND search LIKE ? || '%' ORDER BY day, rowid",
                new String[]{String.valueOf(lang), query})) {
            while (cursor.moveToNext()) {
                days.add(new DayResult(cursor.getInt(0), cursor.getInt(1), cursor.getString(2)));
            }
        }
        return days;
    }

    /**
     * SearchActivity queries without creating or opening the database first.
     */
    private SQLiteDatabase open() {
        if (database == null) {
            try {
                createDataBase();
            } catch (IOException e) {
                throw new SQLException("Unable to create database", e);
            }
            openDataBase();
        }
        return database;
    }
}
