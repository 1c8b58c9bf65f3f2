/*
 * Collects recipients for a phone or email invitation from two sources: addresses typed by hand,
 * which setRawRecipients cleans into mRawAddrs, and address-book entries, which updateAddressBook
 * reads from the contacts provider into mAddresses. The type set by setType decides both the
 * cleaning rules and which contact data is queried, so it must be set before either call.
 * Address-book entries are chosen through their checked flag. getRecipients and getRecipientsAsCSV
 * merge the typed addresses with the checked ones and drop duplicates.
 */
package ru.ellenor.caloriecounter.social;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Recipients {

    public enum Types {
        PHONE,
        EMAIL
    }

    /**
     * In seconds; needUpdate multiplies it by 1000 to compare against milliseconds.
     */
    private static long UPDATE_INTERVAL = 24 * 3600; // 24 hours

    private Types mType = Types.PHONE;
    private ArrayList<String> mRawAddrs = new ArrayList<String>();
    private ArrayList<AddressBookRecord> mAddresses = new ArrayList<AddressBookRecord>();
    /**
     * Milliseconds since the epoch at the last address-book load; it stays 0 until then, so
     * needUpdate is true before the first load.
     */
    private long mUpdateTimestamp;

    public void setType(Types type) {
        mType = type;
    }

    /**
     * Joins the typed addresses with newlines and adds none after the last; an empty list gives an
     * empty string.
     */
    public String getRawRecipients() {
        String raw = "";
        for (int i = 0; i < mRawAddrs.size(); ++i) {
            raw += mRawAddrs.get(i);

            if (i < mRawAddrs.size() - 1) {
                raw += "\n";
            }
        }
        return raw;
    }

    public void setRawRecipients(String recipients) {
        String clean = new String();

        // leave only digits, ;,\n for PHONE Types
        // leave only digits, letters, -, _, @, . and ;,\n for EMAIL Types
        for (int i = 0; i < recipients.length(); ++i) {
            char c = recipients.charAt(i);
            if (Character.isDigit(c) || (mType == Types.EMAIL && (Character.isLetter(c) || '-' == c || '_' == c || '@' == c || '.' == c))) {
                clean += Character.toLowerCase(c);
            } else if (c == '\n' || c == ';' || c == ',') {
                clean += "\n";
            }
        }

        // For PHONE, "+1 (23) 45;;67" cleans to "12345\n\n67"; split gives "12345", "" and "67",
        // and the empty piece is skipped below.
        String[] addrs = clean.split("\n");

        // Replaces the previous typed list rather than appending to it.
        mRawAddrs.clear();
        for (int i = 0; i < addrs.length; ++i) {
            if (!addrs[i].equals("")) {
                mRawAddrs.add(addrs[i]);
            }
        }
    }

    /**
     * True once more than 24 hours have passed since updateAddressBook last finished, for example
     * 86400001 ms later.
     */
    public boolean needUpdate() {
        Date now = new Date();
        return (now.getTime() - mUpdateTimestamp) > UPDATE_INTERVAL * 1000;
    }

    public void updateAddressBook(Context context) {
        mAddresses.clear();

        ContentResolver cr = context.getContentResolver();

        // get names
        HashMap<Integer, String> names = new HashMap<Integer, String>();
        // Maps contact id to display name from structured-name rows; a later row for the same id
        // overwrites an earlier one.
        Cursor namesCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1}, ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", null, null);
        try {
            while (namesCursor.moveToNext()) {
                int id = namesCursor.getInt(0);
                String name = namesCursor.getString(1);
                names.put(id, name);
            }
        } catch (Exception e) {
            // fail
        } finally {
            namesCursor.close();
        }

        // get addresses
        Cursor addressesCursor;
        if (mType == Types.PHONE) {
            addressesCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1}, ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", null, null);
        } else {
            addressesCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1}, ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", null, null);
        }

        // Any exception stops the reading but keeps the records gathered so far, and the cursor is
        // still closed.
        try {
            while (addressesCursor.moveToNext()) {
                int id = addressesCursor.getInt(0);
                String addr = addressesCursor.getString(1);

                if (addr != null && !addr.trim().equals("")) {
                    AddressBookRecord abr = new AddressBookRecord();
                    abr.id = id;
                    // Null when the contact has no structured-name row.
                    abr.name = names.get(id);

                    if (mType == Types.PHONE) {
                        // Keeps digits only, so "+7 (912) 555-01" becomes "791255501"; a number
                        // with no digits ends up empty and is dropped below.
                        abr.address = "";
                        for (int i = 0; i < addr.length(); ++i) {
                            char c = addr.charAt(i);
                            if (Character.isDigit(c)) {
                                abr.address += c;
                            }
                        }
                    } else {
                        abr.address = addr;
                    }
                    abr.type = mType;

                    if (abr.address.length() > 0) {
                        mAddresses.add(abr);
                    }
                }
            }
        } catch (Exception e) {
            // fail
        } finally {
            addressesCursor.close();
        }

        // Set even when reading failed, so needUpdate stays false for the next 24 hours.
        mUpdateTimestamp = (new Date()).getTime();
    }

    public ArrayList<AddressBookRecord> getAddresses() {
        return mAddresses;
    }

    /**
     * Builds a new list of the records whose checked flag is set, in address-book order.
     */
    public ArrayList<AddressBookRecord> getSelectedAddresses() {
        ArrayList<AddressBookRecord> selectedAddresses = new ArrayList<AddressBookRecord>();
        for (int i = 0; i < mAddresses.size(); ++i) {
            AddressBookRecord abr = mAddresses.get(i);
            if (abr.checked) {
                selectedAddresses.add(abr);
            }
        }
        return selectedAddresses;
    }

    public int getTotalCount() {
        // Counts before duplicates are removed, so a typed number that is also checked counts
        // twice here but once in getRecipients.
        return mRawAddrs.size() + getSelectedAddresses().size();
    }

    public ArrayList<AddressBookRecord> getAddressesCopy() {
        // The copy is shallow: the list is new but the records are the same objects, so flipping
        // checked on one also changes it in mAddresses.
        return (ArrayList<AddressBookRecord>) mAddresses.clone();
    }

    public void setAddresses(ArrayList<AddressBookRecord> addresses) {
        // Stores the given list itself, so later changes the caller makes to it show up here.
        mAddresses = addresses;
    }

    public Set<String> getRecipients() {
        // The HashSet drops duplicates between typed and checked addresses and keeps no fixed
        // order.
        Set<String> recipients = new HashSet<String>();

        for (int i = 0; i < mRawAddrs.size(); ++i) {
            recipients.add(mRawAddrs.get(i));
        }

        for (int i = 0; i < mAddresses.size(); ++i) {
            AddressBookRecord abr = mAddresses.get(i);
            if (abr.checked) {
                recipients.add(abr.address);
            }
        }

        return recipients;
    }

    public String getRecipientsAsCSV() {
        Set<String> recipients = getRecipients();

        String csv = "";
        for (String r : recipients) {
            // Puts a comma only between items; an empty set gives an empty string.
            if (csv.length() > 0) {
                csv += ",";
            }
            csv += r;
        }
        return csv;
    }

}
