/*
 * Runs as the contacts sync adapter. For each number held by ContactStore, it makes sure the
 * syncing account has a raw contact whose SYNC1 column equals that number. For numbers with no
 * such row, it inserts a raw contact and four linked data rows in one batch. The data rows are a
 * resolved display name, a mobile phone entry and two app-specific call and IM entries. Existing
 * contacts are left untouched, so a changed display name is never written back.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.ContactStore;
import com.elvalio.itelmobiledialer.util.DisplayNameResolver;

import java.util.ArrayList;
import java.util.Iterator;

public final class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

    private Context context;

    /**
     * Kept so ContactStore can be reached with the service as its context during each sync.
     */
    final ContactsSyncAdapterService service;

    public ContactsSyncAdapter(ContactsSyncAdapterService service, Context context) {
        // Passing true as the second argument asks the framework to auto-initialize the sync
        // adapter.
        super(context, true);
        this.service = service;
        
        Log.i("ContactsSyncAdapterService", "Sync adapter created");
        this.context = context;
    }

    public final void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient provider, SyncResult syncresult) {
        int rawContactId;

        Log.i("ContactsSyncAdapterService", "Sync adapter called");
        Log.i("ContactsSyncAdapterService", "ContatsSyncAdapterSerice performSync");
        // The whole sync rests on this list: numbers that are not in ContactStore are never
        // created here.
        ArrayList<String> phList = ContactStore.getInstance(service).getNumbers();
        Iterator<String> keyIter = phList.iterator();

        while(keyIter.hasNext()) {

            String phone = keyIter.next();
            String displayName;
            String name;
            String type;
            Cursor cursor;
            ArrayList<ContentProviderOperation> ops;
            ContentProviderOperation.Builder builder;

            // Reset for each number; -1 means no matching raw contact was found.
            rawContactId = -1;
            name = account.name;
            type = account.type;
            displayName = DisplayNameResolver.getContactName(context, phone);
            Log.i("ContactEngine", "Searching Contact: Name: " + displayName + " Number: " + phone);

            String[] projection = {
                    ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME,
                    ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.CONTACT_ID,
                    ContactsContract.RawContacts.SYNC1
            };
            // A raw contact counts as already synced when account name, account type and SYNC1 all
            // match the current number.
            String selection = "account_name= ? and account_type= ? and sync1= ?";
            String[] selectionArgs = { name, type, phone};
            cursor = context.getContentResolver().
                    query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);

            if(cursor != null && cursor.moveToFirst()) {

                // Each matching row overwrites the value, so the last row's CONTACT_ID is kept.
                // Only whether some row matched decides what happens next.
                do {

                    rawContactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));

                } while (cursor.moveToNext());
            }
            if(cursor != null) {
                cursor.close();
            }

            // If the cursor was null, the value stays -1 and a new contact is inserted.
            if(rawContactId != -1) {

                Log.i("ContactEngine", "Contact Already exists!! RawContactID: " + rawContactId);

            } else {

                Log.i("ContactEngine", "Contact not found!! inserting new contact");
                Log.i("ContactEngine", "Adding contact: " + displayName);

                ops = new ArrayList<ContentProviderOperation>();
                builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
                builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, name);
                builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, type);
                builder.withValue(ContactsContract.RawContacts.SYNC1, phone);
                ops.add(builder.build());

                // Type: ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                // Back-reference 0 fills the raw contact id from the result of the first operation
                // in this batch. That insert must therefore stay at index 0.
                builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
                ops.add(builder.build());

                // Type: ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                builder.withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                // The phone row gets a leading "+", while SYNC1 and the custom rows keep the bare
                // number. For "4912345", NUMBER is "+4912345" and DATA3 below is "Free Call
                // (4912345)".
                builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+" + phone);
                builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                ops.add(builder.build());

                // Type: free call entry
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                // This custom MIME type marks the row the app shows as its free-call action for
                // the contact.
                builder.withValue(ContactsContract.Data.MIMETYPE,
                        "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call");
                builder.withValue(ContactsContract.Data.DATA1, phone);
                builder.withValue(ContactsContract.Data.DATA2, "Free Call");
                builder.withValue(ContactsContract.Data.DATA3, "Free Call (" + phone + ")");
                ops.add(builder.build());

                // Type: IM entry
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                builder.withValue(ContactsContract.Data.MIMETYPE,
                        "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im");
                builder.withValue(ContactsContract.Data.DATA1, phone);
                builder.withValue(ContactsContract.Data.DATA2, "iTel IM");
                builder.withValue(ContactsContract.Data.DATA3, "IM (" + phone + ")");
                ops.add(builder.build());

                try {
                    // The batch is applied as one request, so the raw contact and its data rows
                    // are inserted together. A failure is only printed, and the loop goes on to
                    // the next number.
                    context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } // End of while
    }
}
