/*
 * Answers contacts queries from a static list of name and number pairs, so the app's reads of the
 * device phone book see only what a test put there. `install` replaces the list and registers this
 * class under the contacts authority. `query` then serves every entry, or, for a phone_lookup URI,
 * only the entries whose numbers match the looked-up number. Inserts, updates and deletes change
 * nothing.
 */
package com.renvodor.renvodor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's phone book, which the host provides: a contacts provider holding the given
 * names and numbers, answering the phone list and phone-number lookups the app makes.
 */
public class PhoneBook extends ContentProvider {

    /**
     * Static, so it is shared by every instance the resolver creates. Each element is {name,
     * number}, and it keeps the order given to `install`.
     */
    private static final List<String[]> ENTRIES = new ArrayList<>();

    /**
     * Installs a phone book of name, number pairs.
     */
    public static void install(String... namesAndNumbers) {
        ENTRIES.clear();
        // Expects an even count. With an odd count the last step reads one index past the array
        // and throws.
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            ENTRIES.add(new String[]{namesAndNumbers[i], namesAndNumbers[i + 1]});
        }
        // Registering even with no pairs puts an empty phone book in place, so contacts queries
        // still reach this class.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        MatrixCursor cursor = new MatrixCursor(columns);
        boolean lookup = uri.getPathSegments().contains("phone_lookup");
        // The number asked for is the last path segment, reduced to its digits.
        String wanted = lookup ? digits(uri.getLastPathSegment()) : "";
        for (int i = 0; i < ENTRIES.size(); i++) {
            String[] entry = ENTRIES.get(i);
            String number = digits(entry[1]);
            // An empty wanted number matches nothing. Matching checks the ends of the numbers in
            // both directions, so a country prefix doesn't block a match: a lookup of "+91 98765
            // 43210" gives "919876543210", which ends with a stored "9876543210".
            if (!lookup || (!wanted.isEmpty() && (number.endsWith(wanted) || wanted.endsWith(number)))) {
                // Both ids are the list position plus one, so they start at 1 and change whenever
                // `install` reorders the entries.
                cursor.addRow(new Object[]{i + 1, i + 1, entry[0], entry[1]});
            }
        }
        return cursor;
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
