/*
 * Builds the text for a progress post. Depending on type it chooses a level message or a
 * weight-loss message, with gendered wording taken from the user record. getShareText returns null
 * for any other type. The weight-loss path falls back to the level message when less than one unit
 * has been lost.
 */
package ru.ellenor.caloriecounter.social;

import android.content.Context;

import java.util.Date;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.Gender;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.utils.Convertor;
import ru.ellenor.caloriecounter.utils.Utils;

public class ShareProgress {

    public static final int TYPE_NEW_LEVEL = 1;
    public static final int TYPE_BONUS = 2;

    public static final int SHARE_VK = 1;
    public static final int SHARE_FACEBOOK = 2;
    public static final int SHARE_TWITTER = 3;

    private static String getProgressShareText(Context context, int social) {
        int bonus = Bonus.getBonusTotal();

        UserRecord ur = UserRecord.getUserRecord();
        int gender = ur.getGender();
        int sourceId = gender == Gender.FEMALE ? R.string.share_new_level_f : R.string.share_new_level_m;
        // Level.getLevel turns the bonus total into an index into the levels string array; the
        // total and that level name fill the template.
        return context.getString(sourceId, bonus, context.getResources().getStringArray(R.array.levels)[Level.getLevel(bonus)]);
    }

    private static String getBonusShareText(Context context, int social) {
        UserRecord ur = UserRecord.getUserRecord();

        // Both weights are divided by 1000 and passed through KgToWeight, so the comparison and
        // the difference are in the display unit.
        float startWeight = Convertor.KgToWeight(ur.getWeight() / 1000f);
        float currentWeight = Convertor.KgToWeight(History.getInstance().getCurrentWeight() / 1000f);

        // Whole UTC days since the epoch for registration and for now; their difference counts day
        // boundaries crossed, so registering late yesterday gives 1.
        long day1 = ur.getTimestamp().getTime() / 86400000; // 86.4e6 milliseconds in a day
        Date now = new Date();
        long day2 = now.getTime() / 86400000;
        long days = day2 - day1;
        // Returns an empty string on the first day, or when the record's timestamp lies in the
        // future.
        if (days <= 0) {
            return "";
        }

        // Needs at least one unit lost: start 80 and current 79 gives the weight text with 1.0,
        // while current 79.5 falls back to the level text.
        if (currentWeight <= startWeight - 1) {
            String faceRecord;
            int gender = ur.getGender();
            int sourceId = gender == Gender.FEMALE ? R.string.share_weight_f : R.string.share_weight_m;
            // Utils.getCase picks one of the three day strings from the day count.
            faceRecord = context.getString(
                    sourceId,
                    (startWeight - currentWeight),
                    Convertor.weightUnit(context),
                    days,
                    Utils.getCase("" + days, context.getString(R.string.day1), context.getString(R.string.day2), context.getString(R.string.dayN))
            );
            return faceRecord;
        } else {
            return getProgressShareText(context, social);
        }
    }

    public static String getShareText(Context context, int social, int type) {
        switch (type) {
            case TYPE_NEW_LEVEL:
                return getProgressShareText(context, social);
            case TYPE_BONUS:
                return getBonusShareText(context, social);
        }
        return null;
    }

}
