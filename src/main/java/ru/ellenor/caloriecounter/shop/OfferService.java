/*
 * Loads and caches shop data. YmlSaxParser parses and saves offer items from a bundled raw
 * resource or from a remote YML feed. The showcase is a list of offer ids fetched over HTTP and
 * parsed by YmlParser. The showcase ids and the time of the last successful item sync are kept in
 * the default SharedPreferences. This lets the showcase survive restarts and lets needSync tell
 * when a day has passed since the last sync.
 */
package ru.ellenor.caloriecounter.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.shop.model.Offer;
import ru.ellenor.caloriecounter.shop.transport.UrlConnectionHttpService;
import ru.ellenor.caloriecounter.shop.utils.YmlParser;
import ru.ellenor.caloriecounter.shop.utils.YmlSaxParser;

public class OfferService {

    private static final String STORAGE_KEY = "shop_window_ids";
    private static final String SHOP_WINDOW_URL = "http://catalog.example/api/yml/showcase";
    private static final String SHOP_ITEMS_URL = "http://shop-feed.example/yml/mobile_feed.php";
    /**
     * Goes after every stored id, and is stored alone when the id list is empty.
     */
    private static final String DELIMETER = "-;-";
    private static final String LAST_SYNC_TIME_KEY = "last_sync_time";
    // Сутки в миллисекундах: 1000 * 60 * 60 * 24
    private static final long SYNC_EXPIRATION_TIME = 86400000;

    private List<String> shopWindowIds;

    private Context context;
    private final SharedPreferences preferences;

    public OfferService(Context context) {
        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Restores the ids saved by an earlier loadShopWindow, so getShopWindowOffers has data
        // before any network call.
        shopWindowIds = restoreShopWindowIds();
    }

    public void loadShopFromLocal() throws Exception {
        YmlSaxParser.parseAndSaveItems(context.getResources().openRawResource(R.raw.commonprice));
    }

    public boolean needSync() {
        // With no stored time the default is 0, and the difference is far more than a day, so a
        // first run reports that sync is needed.
        return System.currentTimeMillis() - getLastSyncTime() >= SYNC_EXPIRATION_TIME;
    }

    public void loadShopWindow() throws Exception {
        // If the download or parse throws, the field is not reassigned, so the previous ids and
        // the stored string stay as they were.
        shopWindowIds = YmlParser.parseShopWindowOffers(new UrlConnectionHttpService().get(SHOP_WINDOW_URL));
        saveShopWindowIds();
    }

    public List<Offer> getShopWindowOffers() {
        return Offer.getOffersInList(shopWindowIds);
    }

    public boolean syncItems() {
        try {
            Log.i("OfferService", "Start syncing in background");
            YmlSaxParser.parseAndSaveItems(new UrlConnectionHttpService().get(SHOP_ITEMS_URL));
            // The time is saved only after parsing succeeds. A failed download or parse keeps the
            // previous time, so needSync keeps reporting an expired sync.
            saveLastSyncTime();
            Log.i("OfferService", "Synchronization finished successfully!");
            return true;
        } catch (Exception e) {
            Log.e("OfferService", "Cannot sync items", e);
            return false;
        }
    }

    private void saveShopWindowIds() {
        String saveData = "";
        for (String id : shopWindowIds) {
            // For example, ids "a" and "b" are stored as "a-;-b-;-", with the separator after each
            // id.
            saveData += id + DELIMETER;
        }

        // An empty list stores the separator alone. Splitting that string drops the trailing empty
        // strings and gives an empty array, so the restored list is empty.
        preferences.edit().putString(STORAGE_KEY, TextUtils.isEmpty(saveData) ? DELIMETER : saveData).commit();
    }

    private List<String> restoreShopWindowIds() {
        // split takes a regex, and this separator has no special characters, so it matches
        // literally. Arrays.asList returns a fixed-size list backed by the array.
        return Arrays.asList(preferences.getString(STORAGE_KEY, DELIMETER).split(DELIMETER));
    }

    private void saveLastSyncTime() {
        preferences.edit().putLong(LAST_SYNC_TIME_KEY, System.currentTimeMillis()).commit();
    }

    private long getLastSyncTime() {
        // Returns 0 when no sync has been recorded.
        return preferences.getLong(LAST_SYNC_TIME_KEY, 0);
    }
}
