/*
 * Reuses the complaint fragment entirely, changing only the caption to the contact-us string.
 */
package ru.ellenor.caloriecounter;

public class ContactMwFragment extends ComplaintMwFragment {
    public ContactMwFragment(MainActivity owner) {
        super(owner);
    }

    @Override
    public String getCaption() {
        return getOwner().getString(R.string.contact_us);
    }
}
