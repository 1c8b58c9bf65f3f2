/*
 * Shows the user's bonus screen: total bonus points, the level those points reach with its
 * character picture, a row of seven level badges, a purchase discount line and a weight-loss
 * summary. onCreateView inflates the layout, keeps its views and wires the click handlers;
 * updateDataImpl needs those views and fills them from Bonus, Level, Protect, UserRecord and
 * History. Click handlers compute the level again from Bonus.getBonusTotal(), so their dialogs
 * follow the current total rather than the value last drawn. The share buttons leave this screen
 * and pass the chosen share type back to MainActivity in an intent.
 */
package ru.ellenor.caloriecounter.bonus;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.utils.Convertor;
import ru.ellenor.caloriecounter.utils.NotifyDialog;
import ru.ellenor.caloriecounter.utils.Utils;

public class BonusMwFragment extends BaseMwFragment {

    private TextView mTextBonus;
    private TextView mTextLevel;
    private TextView mTextDiscount;
    private TextView mTextData;
    private ImageView mCharImage;
    private View mView;

    /**
     * Badge views for the seven levels, filled in onCreateView in the same order as the four badge
     * drawable arrays below, so index i means the same level in every array.
     */
    private ImageView[] mLevelImages = new ImageView[7];

    private int[] imageActive = new int[] {
            R.drawable.level_beginner,
            R.drawable.level_fan,
            R.drawable.level_student,
            R.drawable.level_authority,
            R.drawable.level_expert,
            R.drawable.level_master,
            R.drawable.level_champion };

    private int[] imageInactive = new int[] {
            R.drawable.level_beginner_inactive,
            R.drawable.level_fan_inactive,
            R.drawable.level_student_inactive,
            R.drawable.level_authority_inactive,
            R.drawable.level_expert_inactive,
            R.drawable.level_master_inactive,
            R.drawable.level_champion_inactive };

    private int[] imageActiveSmall = new int[] {
            R.drawable.level_beginner_small,
            R.drawable.level_fan_small,
            R.drawable.level_student_small,
            R.drawable.level_authority_small,
            R.drawable.level_expert_small,
            R.drawable.level_master_small,
            R.drawable.level_champion_small };

    private int[] imageInactiveSmall = new int[] {
            R.drawable.level_beginner_inactive_small,
            R.drawable.level_fan_inactive_small,
            R.drawable.level_student_inactive_small,
            R.drawable.level_authority_inactive_small,
            R.drawable.level_expert_inactive_small,
            R.drawable.level_master_inactive_small,
            R.drawable.level_champion_inactive_small };

    /**
     * Character pictures indexed by the level from Level.getLevel; there are eight, one more than
     * the badge arrays, and at level 0 every badge is drawn inactive while chars[0] is shown.
     */
    private int[] chars = new int[] {
            R.drawable.char_newbie,
            R.drawable.char_beginner,
            R.drawable.char_fan,
            R.drawable.char_student,
            R.drawable.char_authority,
            R.drawable.char_expert,
            R.drawable.char_master,
            R.drawable.char_champion };

    public BonusMwFragment(MainActivity main) {
        super(main);
    }

    @Override
    public View onCreateView() {
        mView = View.inflate(getOwner(), R.layout.bonus_mw_fragment, null);
        mTextBonus = (TextView) mView.findViewById(R.id.text_bonus);
        mLevelImages[0] = (ImageView) mView.findViewById(R.id.beginner);
        mLevelImages[1] = (ImageView) mView.findViewById(R.id.fan);
        mLevelImages[2] = (ImageView) mView.findViewById(R.id.student);
        mLevelImages[3] = (ImageView) mView.findViewById(R.id.authority);
        mLevelImages[4] = (ImageView) mView.findViewById(R.id.expert);
        mLevelImages[5] = (ImageView) mView.findViewById(R.id.master);
        mLevelImages[6] = (ImageView) mView.findViewById(R.id.champion);
        mCharImage = (ImageView) mView.findViewById(R.id.bonus_char);
        mTextLevel = (TextView) mView.findViewById(R.id.level);
        mTextDiscount = (TextView) mView.findViewById(R.id.discount);
        mTextData = (TextView) mView.findViewById(R.id.weight_data);

        mView.findViewById(R.id.get_bonuses).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotifyDialog dialog = new NotifyDialog(getOwner());
                    dialog.setText(getOwner().getString(R.string.bonus_info));
                    dialog.setTextSize(getOwner().getResources().getDimension(R.dimen.text24));
                    dialog.show();
                }
            });
        mCharImage.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The level is computed at click time from the current bonus total, not taken
                    // from what updateDataImpl last displayed.
                    BonusDialog.showLevelDialog(getOwner(), Level.getLevel(Bonus.getBonusTotal()), null);
                }
            });
        // Each badge gets its own listener holding its index, which picks that level's picture and
        // description texts.
        for (int i = 0; i < 7; i++) {
            mLevelImages[i].setOnClickListener(new OnLevelImageClick(i));
        }

        // Share types: 1 - VK, 2 - Facebook, 3 - Twitter
        mView.findViewById(R.id.share_vk).setOnClickListener(new ShareClickListener(1));
        mView.findViewById(R.id.share_fb).setOnClickListener(new ShareClickListener(2));
        mView.findViewById(R.id.share_twitter).setOnClickListener(new ShareClickListener(3));

        return mView;
    }

    /**
     * Builds the weight-loss line from the starting weight in UserRecord and the current weight in
     * History, both divided by 1000 and passed through Convertor.KgToWeight before comparing. Days
     * are whole-day numbers since the epoch in UTC, so the count goes up at UTC midnight. It
     * returns an empty string when no whole day has passed or the loss is under one unit: starting
     * at 80 and now 79.5, 79.5 > 79 gives no text, while 78 shows a loss of 2.
     */
    public String getTotalWeightLoss(Context context) {
        UserRecord record = UserRecord.getUserRecord();
        float userWeight = Convertor.KgToWeight(record.getWeight() / 1000f);
        float currentWeight = Convertor.KgToWeight(History.getInstance().getCurrentWeight() / 1000f);
        long dayUser = record.getTimestamp().getTime() / DateUtils.DAY_IN_MILLIS;
        long dayNow = new Date().getTime() / DateUtils.DAY_IN_MILLIS;

        long daysTotal = dayNow - dayUser;
        if (daysTotal <= 0) {
            return "";
        }

        if (currentWeight > (userWeight - 1f)) {
            return "";
        }

        // The day count is followed by a day word that Utils.getCase chooses from three string
        // resources according to the number.
        return
            context.getString(R.string.weight_loss_data,
               daysTotal + " " +
                             Utils.getCase(daysTotal + "", context.getString(R.string.day1), context.getString(R.string.day2), context.getString(R.string.dayN)),
               (userWeight - currentWeight),
               Convertor.weightUnit(context)
               );
    }

    @Override
    protected void updateDataImpl() {
        int bonus = Bonus.getBonusTotal();
        mTextBonus.setText(Bonus.getBonusTotal() + "");
        boolean isPurchased = false;
        // A NoInternetException leaves isPurchased false, so with no connection the discount text
        // is shown just as for an unpurchased app.
        try {
            isPurchased = Protect.getInstance().isPurchased(getOwner());
        } catch (Protect.NoInternetException e) {

        }

        mTextDiscount.setVisibility(isPurchased ? View.GONE : View.VISIBLE);
        if (!isPurchased) {
            mTextDiscount.setText(Protect.getInstance().getDiscountTextShort(getOwner()));
        }
        // The level indexes both the levels string array and chars, so each needs an entry for
        // every value Level.getLevel can return.
        int level = Level.getLevel(bonus);
        mTextLevel.setText(getOwner().getResources().getStringArray(R.array.levels)[level]);
        mCharImage.setImageDrawable(getOwner().getResources().getDrawable(chars[level]));
        // Badge i is active only when the level is strictly greater than i: at level 3 badges 0, 1
        // and 2 are active and the other four inactive.
        for (int i = 0; i < 7; i++) {
            mLevelImages[i].setImageDrawable(getOwner().getResources().getDrawable(level > i ? imageActiveSmall[i] : imageInactiveSmall[i]));
        }
        mTextData.setText(getTotalWeightLoss(getOwner()));
    }

    @Override
    public String getCaption() {
            return getOwner().getString(R.string.bonus_caption);
    }

    @Override
    public void onOpen() {
        Utils.trackScreen(getOwner(), "Bonus");
    }

    @Override
    public int getLeftButton() {
        return LEFT_BUTTON_BACK;
    }

    @Override
    public int getRightButton() {
        return RIGHT_BUTTON_NO;
    }

    /**
     * Opens one level's description dialog. The large picture is the active one only for levels
     * strictly below the current level, the same strict test the badge row uses in updateDataImpl.
     */
    private class OnLevelImageClick implements View.OnClickListener {

        int mLevel;

        public OnLevelImageClick(int level) {
            mLevel = level;
        }

        @Override
        public void onClick(View v) {
            LevelItemDialog dialog = new LevelItemDialog(getOwner());

            int curLevel = Level.getLevel(Bonus.getBonusTotal());
            if (mLevel >= curLevel) {
                dialog.setImage(imageInactive[mLevel]);
            } else {
                dialog.setImage(imageActive[mLevel]);
            }

            dialog.setTextUp(getOwner().getResources().getStringArray(R.array.levelDescUp)[mLevel]);
            dialog.setTextDown(getOwner().getResources().getStringArray(R.array.levelDescDown)[mLevel]);
            dialog.show();
        }

    }

    /**
     * Pops this fragment first, then brings MainActivity to the front (an existing instance is
     * reordered, not created again) with the share type and a progressType of 2 as extras.
     */
    private class ShareClickListener implements View.OnClickListener {

        int mType;

        public ShareClickListener(int type) {
            mType = type;
        }

        @Override
        public void onClick(View v) {
            getOwner().popFragment();
            Intent intent = new Intent(getOwner(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("shareType", mType);
            intent.putExtra("progressType", 2);
            getOwner().startActivity(intent);
        }

    }
}
