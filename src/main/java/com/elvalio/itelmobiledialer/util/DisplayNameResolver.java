/*
 * Looks up the contacts display name for a phone number. It falls back to the number itself when
 * the query gives no cursor or no row.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public final class DisplayNameResolver {

    public static String getContactName(Context context, String phone) {
        try(Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
                new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : phone;
        }
    }
}
