/*
 * One contact address with its kind and selection flag.
 */
package ru.ellenor.caloriecounter.social;

public class AddressBookRecord {
    public int id;
    public String name;
    public String address;
    public Recipients.Types type;
    public boolean checked;
}
