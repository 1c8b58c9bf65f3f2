/*
 * Tracks the app's trial period, its purchase status and a discount level driven by bonus points,
 * keeping nearly all state in SettingsRecord under the tag constants below. A single lazily
 * created instance holds a context, a BillingHelper and the last purchase inventory. setContext
 * must be called before getInstallData, markPurchased or initIABHelper, because those read the
 * stored context. Trial time is kept as first-start and last-start seconds, and updateTrialPeriod
 * adjusts them on each call so that setting the clock back does not lengthen the trial. Purchase
 * status comes from the server on first start, from the billing inventory once initIABHelper has
 * filled it, or from the stored flag. The discount level is derived from the Bonus total and the
 * remaining trial days, and maps to SKU ids, label strings and price strings.
 */
package ru.ellenor.caloriecounter.protect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.ServerApi;
import ru.ellenor.caloriecounter.iaputil.BillingException;
import ru.ellenor.caloriecounter.iaputil.BillingHelper;
import ru.ellenor.caloriecounter.iaputil.PurchaseList;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.utils.Utils;

/**
 * Instances come only from getInstance, since the constructor is private; the fields hold context
 * and billing objects, while trial and purchase values persist through SettingsRecord.
 */
public class Protect {

    /**
     * Requested only after a failed install request, to tell a network outage apart from a
     * server-side failure.
     */
    private static final String testUrl = "http://www.google.com";

    private static Logger LOG = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Created on the first getInstance call and then reused; its context and helper stay null
     * until setContext and initIABHelper run.
     */
    private static Protect mInstance = null;

    /**
     * Read by getInstallData for package info and by initIABHelper and its callbacks, so it must
     * be set before either is called.
     */
    private Context mContext;
    private BillingHelper mHelper;


    private Protect() {
    }
    /**
     * Returns null until initIABHelper has run.
     */
    public BillingHelper helper() {
        return mHelper;
    }


    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Get single instance of class
     */
    public static Protect getInstance() {
        // Lazy creation: the first call builds the object, and every later call returns that same
        // object.
        if (mInstance == null) {
            mInstance = new Protect();
        }
        return mInstance;
    }

    /**
     * Purchase request code
     */
    public static final int PURCHASE_REQUEST = 10001;

    /**
     * Public key
     */
    public static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAumoF" +
            "rNeOhHLSuBiskgEp0MbRfxoqd0d5vU52/cR4bSfSOC8z5QnI" +
            "4Zn/c2HL9DrObcSUnrEWLO9sQyHYF3pPKi2PK4Gn0vLnBWbD" +
            "JCUChv8x3s88lPatKFbhlh+53ZJkaht459JOpppIrwT6IJAM" +
            "v8QO94hPEOL6KIF4O3dxK+9N/+cfTJZqzpctFcpkAaaTkaU8" +
            "+1Be0tY7B5qHlY75B5M73NCXWjBmOe5VfzpryvjVID/G09BM" +
            "/l/q9IofU9T20i908eUQrFLiHT7cPk0ypmUwmoxSlOk2in6A" +
            "DucEr0l+TK3S/YFMI21LuD7a15LB0luRM/hkR9urGZdghL5x" +
            "zwIDAQAB";

    /**
     * Payload for purchase
     */
    public static final String PURCHASE_PAYLOAD = "Tr542Re4";

    /**
     * Trial period length in days
     */
    private static final int TRIAL_PERIOD = 7;

    public static int getTrialPeriod() {
        return TRIAL_PERIOD;
    }

    /**
     * Number of base item
     */
    public static final int SKU_BASE_ITEM = 1;
    /**
     * These ids are matched against the billing inventory in isPurchased and picked by discount
     * level in getSku.
     */
    public static final String SKU_BASE_ITEM_ID = "full_key_base";


    /**
     * Number of item for 25% discount
     */
    public static final int SKU_ITEM_25 = 2;
    public static final String SKU_ITEM_25_ID = "full_key_discount25";

    /**
     * Number of item for 50% discount
     */
    public static final int SKU_ITEM_50 = 3;
    public static final String SKU_ITEM_50_ID = "full_key_discount50";

    /**
     * Number of item for 75% discount
     */
    public static final int SKU_ITEM_75 = 4;
    public static final String SKU_ITEM_75_ID = "full_key_discount75";


    /**
     * Number of item for 100% discount
     */
    public static final int SKU_ITEM_100 = 5;
    public static final String SKU_ITEM_100_ID = "full_key_discount100";


    /**
     * Settings keys for the first-start seconds, the last-start seconds and the lowest trial-days
     * value recorded so far.
     */
    public static final String lastStartTimeTag = "last_start_time";
    public static final String firstStartTimeTag = "first_start_time";
    public static final String trialDaysTag = "trial_days";

    /**
     * Computes the remaining trial days from a first-start time in epoch seconds, clamped to
     * 0..TRIAL_PERIOD. It counts whole days from the first start to the time History.getEndTime
     * gives for today, and adds one day when the first start was at or after noon. Example: a
     * first start at 14:00 four days ago lies about 4 days 10 hours before that end time, so
     * dayFromStart is 4 and the result is 7 - 4 + 1 = 4.
     */
    private int calculateTrialDays(int firstStartSec) {
        Calendar checkDate = Calendar.getInstance();
        // The seconds are widened to long before multiplying by 1000, so the millisecond value
        // does not overflow int.
        checkDate.setTimeInMillis(((long) firstStartSec) * 1000L);
        // Если устройство стартовало во второй половине дня, сдвигаем
        // день начала на завтрашний день
        int hours = checkDate.get(Calendar.HOUR_OF_DAY);
        // HOUR_OF_DAY runs from 0 to 23 in the default time zone, so any start from 12:00 onward
        // adds a day.
        int addDay = hours < 12 ? 0 : 1;

        // Конец текущего дня
        Date endTime = History.getEndTime(Calendar.getInstance());
        // Truncated to int seconds, the same unit as the values stored in settings.
        int currentDateSec = (int) (endTime.getTime() / 1000L);

        // Дней с начала триального периода
        int dayFromStart = (currentDateSec - firstStartSec) / (24 * 60 * 60);
        // Если в первый день, прибавляем день
        int trialDays = getTrialPeriod() - dayFromStart + addDay;

        // Проверка не ушли ли мы в минус
        trialDays = trialDays < 0 ? 0 : trialDays;

        // Проверка не прыгнули ли мы вперед
        trialDays = trialDays > getTrialPeriod() ? getTrialPeriod() : trialDays;

        // A first start later than the end of today gives a negative dayFromStart, and the upper
        // clamp then caps the result at TRIAL_PERIOD.
        return trialDays;
    }

    /**
     * Update trial period status
     */
    public void updateTrialPeriod(Context context) {
        // Both timestamps default to 0 when absent, and a zero first start is treated as a fresh
        // install.
        int firstStartSec = SettingsRecord.getIntValue(Protect.firstStartTimeTag,
                0);
        int lastStartSec = SettingsRecord.getIntValue(Protect.lastStartTimeTag,
                0);

        // First start on this device
        if (firstStartSec == 0) {
            // The server check runs before the local time is stored; a network failure is
            // swallowed, so the trial still starts locally.
            try {
                // Requests the purchase status from the server
                firstStartCheck(context);
            } catch (NoInternetException e) {
                // Ignore
            }
            // Both timestamps start equal to now, so the adjustments below leave them unchanged on
            // this run.
            firstStartSec = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
            SettingsRecord.setIntValue(Protect.firstStartTimeTag,
                    firstStartSec);
            SettingsRecord.setIntValue(Protect.lastStartTimeTag,
                    firstStartSec);
            lastStartSec = firstStartSec;

        }

        // Reads the current time on the device.
        int currentSec = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);

        // May be after several attempts to change the device time.
        firstStartSec = firstStartSec > lastStartSec ? lastStartSec : firstStartSec;
        // With the clamp just above, the first start is kept no later than the last start. If the
        // clock now reads earlier than the last start, the first start is moved back by the same
        // gap. Example: last start on day 5 and the clock set back to day 2 moves the first start
        // three days earlier, so no trial time is gained.
        firstStartSec = lastStartSec > currentSec ? firstStartSec - (lastStartSec - currentSec) : firstStartSec;

        // Save time
        SettingsRecord.setIntValue(Protect.firstStartTimeTag, firstStartSec);
        // The last start is always overwritten with the current reading, so the next call compares
        // against this run's clock.
        SettingsRecord.setIntValue(Protect.lastStartTimeTag, currentSec);

        // Calculate trial days left
        int trialDays = this.calculateTrialDays(firstStartSec);

        // May be after several attempts to change the device time.
        int lastCheckTrialDays = SettingsRecord.getIntValue(Protect.trialDaysTag, Integer.MAX_VALUE);

        // The stored value only goes down, so days already used cannot come back. An absent value
        // reads as Integer.MAX_VALUE, which means the first computed value is always saved.
        if (trialDays < lastCheckTrialDays) {
            SettingsRecord.setIntValue(Protect.trialDaysTag, trialDays);
        }
    }


    private static final String imeiTag = "imei";
    /**
     * returns the emulated IMEI device
     */
    public String getIMEI() {
        // Creates a 15-digit random identifier once and stores it, so later calls return the same
        // string. Zeros are prepended and the last 15 characters kept: 42 becomes 000000000000042,
        // and a 19-digit number keeps its last 15 digits.
        String imeiString = SettingsRecord.getValue(imeiTag, null);
        if (imeiString == null) {
            Random rand = new Random();
            long rndNum = Math.abs(rand.nextLong());
            String str = "000000000000000" + rndNum;
            imeiString = str.substring(str.length() - 15);
            SettingsRecord.setValue(imeiTag, imeiString);
        }
        return imeiString;
    }

    /**
     * Get country code
     */
    public String getCountry(Context context) {
        Resources resources = context.getResources();
        Configuration conf = resources.getConfiguration();
        Locale loc = conf.locale;
        // The country of the configuration locale, in lower case; it is empty when the locale
        // carries no country.
        return loc.getCountry().toLowerCase();
    }

    private static final String accountTag = "account";
    /**
     * Get the unique code for the user.
      */
    public String getAccount() {
        String accountString =
                SettingsRecord.getValue(accountTag, null);

        // Built once from a random non-negative number and a fixed suffix, then stored under
        // accountTag; later calls return the stored string.
        if (accountString == null) {
            String pattern = "@example.com";
            accountString = Math.abs(new Random().nextLong()) + pattern;
            SettingsRecord.setValue(accountTag, accountString);
        }
        return accountString;
    }


    /**
     * Get device location.
     */
    public Location getLocation() throws  SecurityException {
        // There is no data about the user, do not ask for location
        throw new SecurityException("No user agreement");
    }

    /**
     * Prepare server query data
     */
    public Hashtable<String, String> getInstallData(Context context) {

        // Builds the parameter table that firstStartCheck and markPurchased send to the server.
        // Each field is added inside its own try, so one failure leaves the others in place.
        // Hashtable throws on null values, and the catch (Exception) blocks absorb that.
        Hashtable<String, String> params = new Hashtable<String, String>();

        try {
           // Calculate the version
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            int appVersion = pInfo.versionCode;
            params.put("version", appVersion + "");
        } catch (PackageManager.NameNotFoundException ex) {
        }

        try {
            params.put("country", getCountry(context));
        } catch (Exception ex) {
        }

        String tmpTel = getIMEI();
        byte[] bTel = ServerApi.getInstance().md5Safe(tmpTel);
        // The identifier is hashed with md5Safe and sent as a hex dump under tel, or as an empty
        // string if the identifier is empty; tel later feeds the request secret.
        params.put("tel", tmpTel.equals("") ? "" : ServerApi.getInstance().hexDump(bTel));

        try {
            params.put("country", getCountry(context));
        } catch (Exception ex) {
        }

        try {
            String phone = Build.MANUFACTURER + " - " + Build.MODEL;
            params.put("phone", phone);
        } catch (Exception ex) {
        }

        try {
            params.put("os", android.os.Build.VERSION.RELEASE);
        } catch (Exception ex) {
        }

        try {
            // Sends the stored random account string from getAccount.
            params.put("google_id", this.getAccount());
        } catch (Exception ex) {
        }

        return params;
    }

    /**
     * Call this function if for some reason, the installation time is lost
     */
    public void resetInstallTime() {
        // Restarts the trial from now and writes trial days directly, bypassing the only-decrease
        // rule in updateTrialPeriod. Because now is less than a day before the end of today,
        // calculateTrialDays returns 7 or 8 and the clamp makes it TRIAL_PERIOD.
        int currentSec = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
        SettingsRecord.setIntValue(Protect.firstStartTimeTag, currentSec);
        SettingsRecord.setIntValue(Protect.lastStartTimeTag, currentSec);
        SettingsRecord.setIntValue(Protect.trialDaysTag, this.calculateTrialDays(currentSec));
    }

    public static final String isPurchasedTag = "purchased";

    /**
     * Request the server for information about the installation time and purchase status.
     * Custom exception thrown in case of network error so that the data can be repeated later.
     */
    public boolean firstStartCheck(Context context) throws NoInternetException {
        // Asks the server about this install and stores only the purchase flag. The flag is 0 when
        // the reply carries a nonzero error code, lacks the field or fails to parse.
        int currentSec = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);

        int firstStartSec = 0;
        int purchased = 0;

        ServerApi api = ServerApi.getInstance();

        Hashtable<String, String> params = this.getInstallData(context);

        try  {
            // The request secret is derived from the hashed identifier sent as tel.
            Hashtable<String, String> serverResponse = api.request("install", params,
                    api.getSecret(params.get("tel")));

            int error = api.checkReplyForError(serverResponse);
            // Error code 4 places the first start one full trial period before now, which is 7
            // days.
            if (error == 4) {
                firstStartSec = currentSec - (24 * 60 * 60 * this.getTrialPeriod());
            } else if (error == 0) {
                // Reads the installation time
                try {
                    // A missing field also lands in the catch, because Integer.parseInt(null)
                    // throws NumberFormatException.
                    firstStartSec = Integer.parseInt(serverResponse.get("installTime"));
                } catch (NumberFormatException ex) {
                    firstStartSec = 0;
                }

                // Read the purchase status
                try {
                    purchased = Integer.parseInt(serverResponse.get(isPurchasedTag));
                } catch (NumberFormatException ex) {
                    purchased = 0;
                }
            }
        }
        catch (Exception ex) {
            // The error occurred in a query to the server.
            // Check if there is internet at all
            try {
                // Any failure of the install request leads to a plain GET on the test URL. Only if
                // that GET also fails is NoInternetException thrown, leaving the stored flag
                // untouched so the check can be retried. If the GET succeeds, 0 is saved.
                HttpClient client = new DefaultHttpClient(Utils.getOptimizedHttpParams());
                client.execute(new HttpGet(testUrl));
            } catch (Exception ex1) { throw new NoInternetException(); }
        }

        // Save the purchase status
        SettingsRecord.setIntValue(Protect.isPurchasedTag, purchased);

        // Returns true on every path that does not throw.
        return true;
    }

    /**
     * Check the purchase status
     */
    public boolean isPurchased(Context context) throws  NoInternetException {

        // Try to read the purchase value from the base
        int purchased = SettingsRecord.getIntValue(Protect.isPurchasedTag, -1);

        // There is no value in the database,
        //  purchases are initialized (that is, the first start or was reset)
        if (purchased == -1) {

            // With no stored flag (-1), the server check runs. The finally block rereads the flag
            // even when NoInternetException is thrown, but the exception still leaves this method.
            try {
                // On first start must read data from the server
                this.firstStartCheck(context);
                // In the event of network failure procedure will trigger an exception
            }
            finally {
                // Read the value saved by the check
                purchased = SettingsRecord.getIntValue(Protect.isPurchasedTag, -1);
            }
        }

        // Once initIABHelper has filled the inventory, it checks the base, 25%, 50% and 75% item
        // ids in that order. The first one owned marks the app purchased and returns true before
        // the stored flag is used.
        if (mInventory != null) {
            if (mInventory.hasPurchase(Protect.SKU_BASE_ITEM_ID)) {
                markPurchased(Protect.SKU_BASE_ITEM_ID, context);
                return true;
            }

            if (mInventory.hasPurchase(Protect.SKU_ITEM_25_ID)) {
                markPurchased(Protect.SKU_ITEM_25_ID, context);
                return true;
            }

            if (mInventory.hasPurchase(Protect.SKU_ITEM_50_ID)) {
                markPurchased(Protect.SKU_ITEM_50_ID, context);
                return true;
            }

            if (mInventory.hasPurchase(Protect.SKU_ITEM_75_ID)) {
                markPurchased(Protect.SKU_ITEM_75_ID, context);
                return true;
            }
        }

        // Only a stored value of exactly 1 counts; 0, or -1 left by a failed check, means not
        // purchased.
        return purchased == 1;
    }

    /**
     * Manually set the flag paid version
     */
    public void markPurchasedFree() {
        // Sets the flag without any server call or inventory check.
        SettingsRecord.setIntValue(Protect.isPurchasedTag, 1);
    }

    public static final String itemTag = "item";
    /**
     * Reports the purchase to the server only when the flag is not already 1, so repeat calls send
     * nothing. The flag is set to 1 whether or not the report works.
     */
    public void markPurchased(final String itemId, Context context) {
        int isPurchased = SettingsRecord.getIntValue(Protect.isPurchasedTag, 0);
        // 'Paid' it is not marked
        if (isPurchased != 1) {
            try {
                final ServerApi api = ServerApi.getInstance();

                final Hashtable<String, String> params = this.getInstallData(context);
                params.put(itemTag, itemId);

                // Launch the packet in a separate thread without waiting for its completion
                AsyncTask<Void, Void, Void> purchaseConfirmRequest = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params1) {
                        // Runs on a background thread. The secret combines tel with the item id,
                        // and any failure is dropped.
                        try {
                            api.request("purchase", params,
                                    api.getSecret(params.get("tel") + params.get("item")));
                        }
                        catch (Exception ex) {
                            // Ignore
                        }
                        return null;
                    }
                };
                // The method does not wait for the request, so the flag is written before the
                // request completes.
                purchaseConfirmRequest.execute();
            } catch (Exception ex) {
                // Ignore
            }
        }
        // Regardless of the results of purchase, make a mark in the database
        SettingsRecord.setIntValue(Protect.isPurchasedTag, 1);
    }

    public boolean isTrialExpired(Context context) throws NoInternetException {

        // In the paid version trial period will never end
        boolean purchased = isPurchased(context);
        // The purchase check comes first, so it may contact the server and throw
        // NoInternetException before the trial is looked at.
        if (purchased) {
            return false;
        }

        // getRemainingDays refreshes the trial state first; expired means exactly 0 days, the
        // lower clamp.
        int days = getRemainingDays(context);

        return days == 0 ? true : false;
    }

    public int getRemainingDays(Context context) {
        // Each call rewrites the stored timestamps through updateTrialPeriod; it returns 0 if
        // trial days were never stored.
        updateTrialPeriod(context);
        return SettingsRecord.getIntValue(Protect.trialDaysTag, 0);
    }

    /**
     * Text information about days remaining TRIAL period
     */
    public String getRemainingDaysText(Context context) {
        // Counts 2 to 4 (and 21 to 23) use purchase_time_2, and any other count above 1 uses
        // purchase_time, each with the count as format argument. Stored days never exceed
        // TRIAL_PERIOD, so 5 to 7 take the general form.
        int days = getRemainingDays(context);

        // If no days left
        if (days <= 0) {
            return context.getString(R.string.trial_expired);
        }

        // If there is 1 day left
        if (days == 1) {
            return context.getString(R.string.purchase_time_1);
        }

        // If there are 2, 3 or 4 days, or 21, 22, 23
        if (days == 2 || days == 3 || days == 4
                || days == 21 || days == 22 || days == 23) {
            return context.getString(R.string.purchase_time_2, days);
        }
        // Any other number of days
        return context.getString(R.string.purchase_time, days);
    }

    public static final int BONUS_FOR_25 = 70;
    public static final int BONUS_FOR_50 = 100;
    public static final int BONUS_FOR_75 = 150;
    /**
     * BONUS_FOR_100 also sets the step size past the 75 threshold in getDiscountBonusCount.
     */
    public static final int BONUS_FOR_100 = 150;

    /**
     * Returns the next bonus threshold above the given count: 70, then 100, then 150, then the
     * next multiple of 150 strictly above it. Example: 40 gives 70, 150 gives 300 and 320 gives
     * 450.
     */
    public int getDiscountBonusCount(int countUsedOnce) {
        if (countUsedOnce < BONUS_FOR_25) {
            return BONUS_FOR_25;
        }
        if (countUsedOnce < BONUS_FOR_50) {
            return BONUS_FOR_50;
        }
        if (countUsedOnce < BONUS_FOR_75) {
            return BONUS_FOR_75;
        }
        return (1 + countUsedOnce / BONUS_FOR_100) * BONUS_FOR_100;
    }

    /**
     * Get discount level (1 - no discount, 5 - 100% discount)
     */
    public int getDiscount(Context context) {
        // The checks run from the highest level down, and the first match wins. Example: 160
        // points with no trial days left and no free pro features fail the level 5 and level 4
        // checks and return 3. Calling this also refreshes the trial state through
        // getRemainingDays.
        int bonusTotal = Bonus.getBonusTotal();
        int remainingDays = getRemainingDays(context);

        if (bonusTotal >= BONUS_FOR_75 && remainingDays > 0) {
            return 5;
        }

        if (bonusTotal >= BONUS_FOR_75 && Logic.getInstance().proFeaturesFree()) {
            return 4;
        }

        if (bonusTotal >= BONUS_FOR_50) {
            return 3;
        }

        if (bonusTotal >= BONUS_FOR_25) {
            return 2;
        }

        return 1;
    }

    /**
     * Get the identifier of the package corresponding to the discount.
     */
    public String getSku(Context context) {

        int discount = getDiscount(context);

        String sku = Protect.SKU_BASE_ITEM_ID;
        // Levels 2 to 4 map to the 25, 50 and 75 item ids; level 1 and any other level, 5
        // included, keep the base id.
        switch (discount) {
            case 2:
                sku = Protect.SKU_ITEM_25_ID;
                break;
            case 3:
                sku = Protect.SKU_ITEM_50_ID;
                break;
            case 4:
                sku = Protect.SKU_ITEM_75_ID;
                break;
          }

        return sku;
    }

    public String getDiscountText(Context context) {

        // discount_0 is the default for level 1 and any unmatched level.
        String result = context.getString(R.string.discount_0);

        int discount = getDiscount(context);

        switch (discount) {
            case 2:
                result = context.getString(R.string.discount_25);
                break;
            case 3:
                result = context.getString(R.string.discount_50);
                break;
            case 4:
                result = context.getString(R.string.discount_75);
                break;
            case 5:
                result = context.getString(R.string.discount_100);
        }
        return result;
    }

    public String getDiscountTextShort(Context context) {

        // discount_0_short is the default for level 1 and any unmatched level.
        String result = context.getString(R.string.discount_0_short);

        int discount = getDiscount(context);

        switch (discount) {
            case 2:
                result = context.getString(R.string.discount_25_short);
                break;
            case 3:
                result = context.getString(R.string.discount_50_short);
                break;
            case 4:
                result = context.getString(R.string.discount_75_short);
                break;
            case 5:
                result = context.getString(R.string.discount_100_short);
        }
        return result;
    }


    public String getPriceText(Context context) {

        // A fixed date parsed in the default time zone chooses between the _old and the current
        // price strings. If parsing fails, startDate keeps the current time, so the comparison
        // below is false and current prices are used.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate = Calendar.getInstance().getTime();
        try {
            startDate = df.parse("2015-03-05");
        } catch (ParseException e) {
            // Ignore
        }

        // True only while the current time is before the parsed date.
        boolean saleIsOver = startDate.after(Calendar.getInstance().getTime());

        String result = context.getString(saleIsOver ? R.string.base_price_old : R.string.base_price);

        int discount = getDiscount(context);

        switch (discount) {
            case 2:
                result = context.getString(saleIsOver ? R.string.price_25_old : R.string.price_25);
                break;
            case 3:
                result = context.getString(saleIsOver ? R.string.price_50_old : R.string.price_50);
                break;
            case 4:
                result = context.getString(saleIsOver ? R.string.price_75_old : R.string.price_75);
                break;
            case 5:
                // Level 5 uses one string whatever the date.
                result = context.getString(R.string.price_100);
                break;
        }
        return result;
    }



    /**
     * Null until the queryInventory callback in initIABHelper delivers a list; while it is null,
     * isPurchased relies on the stored flag alone.
     */
    private PurchaseList mInventory;

    /**
     * Creates the helper from mContext and starts setup asynchronously. The inventory query runs
     * only after setup reports OK, and its callback stores the list in mInventory.
     */
    public void initIABHelper() {
        // Create a class to interact with IAB
        mHelper = new BillingHelper(mContext);

        mHelper.startSetup(new BillingHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(BillingResult result) {
                // On failure the error is logged, and mInventory keeps its previous value.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    LOG.error("Problem setting up in-app billing: " + result);
                    return;
                }

                try {
                    mHelper.queryInventory(inventory -> {
                        mInventory = inventory;
                    });
                } catch (BillingException e) {
                    // Ignore
                } catch (IllegalStateException e) {
                    // Another asynchronous operation is already in progress,
                    // e.g. on app language change during inventory request
                    Toast.makeText(mContext,
                            mContext.getString(R.string.query_inventory_failure_language_change),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    public Bonus requestAdminBonus() {

        // Asks the server for a bonus with empty parameters and no secret. Returns a Bonus stamped
        // with the current time in milliseconds when the reply has bonusValue. Returns null when
        // the reply has no bonusValue or any step throws, including a non-numeric value.
        try {

            ServerApi api = ServerApi.getInstance();

            Hashtable<String, String> params = new Hashtable<String, String>();
            Hashtable<String, String> dictonary = api.requestWithTimeout("checkBonus",
                    params, null);

            // checking bonus
            String bonusValue = dictonary.get("bonusValue");
            if (bonusValue != null) {
                Bonus adminBonus = new Bonus(Calendar.getInstance().getTime().getTime(),
                        "27",
                        Integer.parseInt(bonusValue));
                // Hashtable.get returns null when bonusContent is absent, so setDescription then
                // receives null.
                String adminContent = dictonary.get("bonusContent");

                adminBonus.setDescription(adminContent);

                return adminBonus;
            }
        }
        catch(Exception e) {
        }

        return null;
    }

    /**
     * Thrown by firstStartCheck only when both the install request and the connectivity test fail.
     */
    public static class NoInternetException extends Exception {
    }
}
