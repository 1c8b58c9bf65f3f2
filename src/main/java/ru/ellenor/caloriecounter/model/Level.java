package ru.ellenor.caloriecounter.model;

import android.content.Context;
import android.widget.ImageView;

import ru.ellenor.caloriecounter.R;

/**
 * Describes different level of user levels
 */
public class Level {
    /**
     * Constants for defining levels
     */
    public final static int NEWBIE = 0;
    public final static int BEGINNER=1;
    public final static int FAN=2;
    public final static int STUDENT=3;
    public final static int AUTHORITY=4;
    public final static int EXPERT=5;
    public final static int MASTER=6;
    public final static int CHAMPION=7;
    /**
     * This is the highest level index (CHAMPION), not the number of levels. The per-level arrays
     * below hold LEVEL_COUNT + 1 = 8 entries indexed by level.
     */
    public final static int LEVEL_COUNT=7;

    /**
     * Array contained limits for each level
     */
    public final static int[] BONUS_LIMITS = new int[] {
            0, 30, 70, 100, 150, 300, 1000, 2000
    };

    /**
     * Images of girls that present current level
     */
    public final static int[] GIRL_IMAGES = new int[] {
            R.drawable.girl, R.drawable.girl, R.drawable.girl, R.drawable.girl2
            , R.drawable.girl2, R.drawable.girl3, R.drawable.girl3, R.drawable.girl4
    };

    /**
     * Heads of girls that present current level
     */
    public final static int[] FACE_IMAGES = new int[] {
            R.drawable.face, R.drawable.face, R.drawable.face , R.drawable.girl2face
            , R.drawable.girl2face, R.drawable.girl3face, R.drawable.girl3face, R.drawable.girl4face
    };

    /**
     * Character images for each level
     */
    public final static int[] CHARACTERS = new int[] {
            R.drawable.char_newbie, R.drawable.char_beginner, R.drawable.char_fan , R.drawable.char_student
            , R.drawable.char_authority, R.drawable.char_expert, R.drawable.char_master, R.drawable.char_champion
    };

    /**
     * Symbols for each level
     */
    public final static int[] SYMBOLS = new int[] {
    };

    /**
     * Returns level associated with current bonus count
     * @param bonuses bonus count
     * @return associated level
     */
    public static int getLevel(int bonuses) {
        // Scans from the highest limit down, so the first limit reached wins. For example, 120
        // bonuses gives STUDENT (limit 100). Negative counts fall through to NEWBIE.
        for (int level = LEVEL_COUNT; level >= NEWBIE; level--) {
            if (bonuses >= BONUS_LIMITS[level])
                return level;
        }
        return NEWBIE;
    }

    /**
     * Returns next bonus level after current
     * @param bonuses bonus count
     * @return next bonus level after current
     */
    public static int getNextBonus(int bonuses) {
        // Past CHAMPION the target keeps rising in steps of the top limit. For example, 2500 gives
        // (2500/2000+1)*2000 = 4000. Negative counts return BONUS_LIMITS[0].
        int level = NEWBIE;

        // Finds current level
        for (int index = LEVEL_COUNT; index >= NEWBIE; index--) {
            if (bonuses >= BONUS_LIMITS[index]) {
                // Points to the level after the current one, so 120 bonuses gives the STUDENT+1
                // limit of 150.
                level = index + 1;
                break;
            }
        }

        // If it not more than total levels returns required bonuses
        if (level <= LEVEL_COUNT)
            return BONUS_LIMITS[level];

        // Returns appropriate value for super-advanced persons
        return (bonuses/BONUS_LIMITS[LEVEL_COUNT]+1) * BONUS_LIMITS[LEVEL_COUNT];
    }

    /**
     * Update image for current level
     * @param context context used to load the drawable
     * @param image view that shows the image
     */
    public static void updateGirlImage(Context context, ImageView image) {
        // getLevel always returns 0 to LEVEL_COUNT, so the index stays inside the eight-entry
        // image arrays.
        image.setImageDrawable(context.getResources().getDrawable(Level.GIRL_IMAGES[Level.getLevel(Bonus.getBonusTotal())]));
    }

    /**
     * Update image for current level
     * @param context context used to load the drawable
     * @param image view that shows the image
     */
    public static void updateFaceImage(Context context, ImageView image) {
        image.setImageDrawable(context.getResources().getDrawable(Level.FACE_IMAGES[Level.getLevel(Bonus.getBonusTotal())]));
    }
}
