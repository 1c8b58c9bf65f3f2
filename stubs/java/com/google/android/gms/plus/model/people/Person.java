/*
 * Stand-in for Google+ (com.google.android.gms:play-services-plus), a discontinued library served
 * only from Google's Maven repository. Only the gender constants, with the library's values.
 */
package com.google.android.gms.plus.model.people;

public interface Person {
    interface Gender {
        int MALE = 0;
        int FEMALE = 1;
        int OTHER = 2;
    }
}
