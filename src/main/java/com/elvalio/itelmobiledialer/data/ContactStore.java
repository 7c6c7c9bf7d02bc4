/*
 * Keeps a set of phone numbers as keys of the private "contacts" preferences file, each mapped to
 * true, and lists them back on request.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public final class ContactStore {

    private ContactStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static ContactStore getInstance(Context context) {
        return new ContactStore(context.getSharedPreferences("contacts", Context.MODE_PRIVATE));
    }

    public final ArrayList<String> getNumbers() {
        // Each number appears once, since adding it again only rewrites the same key; the list is
        // a new copy on each call.
        return new ArrayList<String>(preferences.getAll().keySet());
    }

    public final void add(String number) {
        preferences.edit().putBoolean(number, true).apply();
    }

    private final SharedPreferences preferences;
}
