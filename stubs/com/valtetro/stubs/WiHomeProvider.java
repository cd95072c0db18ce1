package com.valtetro.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the WiHome app's student profile provider, which is not on these machines: it
 * serves the one student it was given (column name to value, as InfoReader reads them), and no
 * rows when it was given none. It takes no writes.
 */
public class WiHomeProvider extends ContentProvider {

    private Map<String, String> student = new LinkedHashMap<String, String>();

    public void setStudent(Map<String, String> student) {
        this.student = student;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(student.keySet().toArray(new String[0]));
        if (!student.isEmpty()) {
            cursor.addRow(student.values().toArray());
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("WiHome's profile is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("WiHome's profile is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("WiHome's profile is read-only");
    }
}
