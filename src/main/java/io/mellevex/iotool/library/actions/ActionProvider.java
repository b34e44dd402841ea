/*
 * Serves one read-only query. The URI with authority "<package name>.ActionProvider" and path
 * "action_types" gets a one-column cursor that holds the full text of a raw resource, and the
 * subclass picks that resource through getRawResourceId. onCreate must build the matcher before
 * query or getType can resolve URIs, and both of them map that URI to code 1. Insert, update and
 * delete always throw SQLException, so nothing can be written.
 */
package io.mellevex.iotool.library.actions;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class ActionProvider extends ContentProvider {
    /**
     * The only column of every returned cursor; the projection the caller passes to query is
     * ignored.
     */
    private static final String[] projection = new String[]{
            "action_raw_json"
    };
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI( getContext().getPackageName() + ".ActionProvider", "action_types", 1);
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] mProjection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Any URI other than code 1 skips the switch, so query returns null for it.
        MatrixCursor cursor = null;

        // Generate the body for the query.
        switch (uriMatcher.match(uri)) {
            case 1: // action_types
                cursor = new MatrixCursor(projection);
                try {
                    // Selection, its arguments and sort order are unused, and there is at most one
                    // row. If reading throws IOException, the stack trace is printed and the
                    // cursor comes back with zero rows.
                    cursor.addRow(new Object[] {readRawResource(getContext().getResources(),getRawResourceId())});
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return cursor;
    }

    /**
     * readLine strips line terminators and nothing is put back, so the lines are joined directly:
     * a resource of "{", "\"a\": 1", "}" on three lines yields "{\"a\": 1}". The reader uses the
     * platform default charset.
     */
    private String readRawResource(Resources resources, int rawResId) throws IOException {
        StringBuilder jsonString = new StringBuilder();

        InputStream inputStream = resources.openRawResource(rawResId);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                jsonString.append(line);
            }
        } finally {
            // Closing in finally also closes the resource stream, even when readLine throws.
            bufferedReader.close();
        }
        return jsonString.toString();
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1: // action_types
                // Reported as an item type because a match yields a single row.
                return "vnd.android.cursor.item/vnd.iotool.action_types";
            default:
                return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new SQLException("Failed to delete record from " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new SQLException("Failed to update record in " + uri);
    }

    /**
     * Read on every matching query, so the resource is opened and read again each time.
     */
    protected abstract int getRawResourceId();
}
