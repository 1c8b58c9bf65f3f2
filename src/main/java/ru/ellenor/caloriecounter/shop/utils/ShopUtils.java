package ru.ellenor.caloriecounter.shop.utils;

import android.content.Context;

import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.shop.UserInfoChooserFragment;

public class ShopUtils {

    /**
     * Starts the checkout with the buyer and address form. The context must be the MainActivity.
     */
    public static void proceedWithOrder(Context context) {
        ((MainActivity) context).showFragment(UserInfoChooserFragment.class);
    }
}
