/*
 * Serializable holder for the parts of a buyer's delivery address, plus a static formatter that
 * joins them into one display line. Each field is a plain string that may be null or empty, and
 * formatAddress treats both cases the same by leaving that part out.
 */
package ru.ellenor.caloriecounter.shop.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import ru.ellenor.caloriecounter.R;

/**
 * Delivery address of a buyer. The country is not stored in the DB, and metro is never set.
 */
public class Address implements Serializable {

    private String street;
    private String house;
    private String building;
    private String apartment;
    private String locality;
    private String index;
    private String country;
    private String metro;

    public Address() {
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getApartment() {
        return apartment;
    }

    public void setApartment(String apartment) {
        this.apartment = apartment;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getMetro() {
        return metro;
    }

    /**
     * One line: index, locality, street, house[/building], apartment; empty parts are left out.
     */
    public static String formatAddress(Context context, Address address) {
        // The building is joined to the house with a slash, e.g. house "12" and building "3" give
        // "12/3".
        String house = address.getHouse();
        if (!TextUtils.isEmpty(address.getBuilding())) {
            house += "/" + address.getBuilding();
        }
        // The house part is dropped when the house itself is empty, even if a building is set;
        // otherwise it is prefixed by the addr_house string and a space.
        String[] parts = {address.getIndex(), address.getLocality(), address.getStreet(),
                TextUtils.isEmpty(address.getHouse()) ? null
                        : context.getString(R.string.addr_house) + " " + house, address.getApartment()};
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                // The separator goes before every part but the first, so index "101000", locality
                // "Moscow" and apartment "5" with no street or house give "101000, Moscow, 5".
                result.append(result.length() > 0 ? ", " : "").append(part);
            }
        }
        return result.toString();
    }
}
