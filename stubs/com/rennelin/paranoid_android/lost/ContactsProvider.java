/*
 * Serves person queries and inserts from SQLite under the contacts authority.
 */
package com.rennelin.paranoid_android.lost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the phone's contacts provider (authority "contacts", the Contacts.People URIs),
 * which Robolectric lacks. Backed by SQLite, it serves the queries that InfoSetup makes for a
 * picked person (people/N, people/N/phones, people/N/contact_methods) and takes inserts into the
 * same places, so that a run or a test adds its own contacts.
 */
public class ContactsProvider extends ContentProvider {

    private static final int PEOPLE = 0;
    private static final int PERSON = 1;
    private static final int PHONES = 2;
    private static final int CONTACT_METHODS = 3;
    private static final String[] TABLES = {"people", "people", "phones", "contact_methods"};

    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI("contacts", "people", PEOPLE);
        URIS.addURI("contacts", "people/#", PERSON);
        URIS.addURI("contacts", "people/#/phones", PHONES);
        URIS.addURI("contacts", "people/#/contact_methods", CONTACT_METHODS);
    }

    private SQLiteOpenHelper mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, display_name TEXT)");
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, person INTEGER, number TEXT,"
                        + " type INTEGER, label TEXT, isprimary INTEGER)");
                db.execSQL("CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY, person INTEGER,"
                        + " kind INTEGER, data TEXT, aux_data TEXT, label TEXT, type INTEGER, isprimary INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = URIS.match(uri);
        // A query on the people list itself throws here, while the platform contacts provider
        // answers it.
        if (match < PERSON) {
            throw new IllegalArgumentException("Not served: " + uri);
        }
        String key = match == PERSON ? "_id = ?" : "person = ?";
        // The selection and its arguments are ignored and only the id in the path filters, unlike
        // the platform provider, which applies the selection.
        return mDatabase.getReadableDatabase().query(TABLES[match], projection, key,
                new String[] {uri.getPathSegments().get(1)}, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = URIS.match(uri);
        if (match == PERSON || match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Not served: " + uri);
        }
        ContentValues row = new ContentValues(values);
        if (match != PEOPLE) {
            row.put("person", Long.parseLong(uri.getPathSegments().get(1)));
        }
        return ContentUris.withAppendedId(uri, mDatabase.getWritableDatabase().insert(TABLES[match], null, row));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, while the platform provider reports a MIME type.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not served: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not served: " + uri);
    }
}
