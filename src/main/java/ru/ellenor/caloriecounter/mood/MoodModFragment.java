/*
 * Home-screen tile that shows a short tip and opens the diary screen when tapped. From the hour
 * stored in notify_time onward, it totals today's calories over all eating slots and picks a tip
 * by comparing that total with the corrected daily norm. Earlier in the day it shows a neutral
 * tip.
 */
package ru.ellenor.caloriecounter.mood;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.diary.DiaryMwFragment;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.Eating;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Tip;

public class MoodModFragment extends BaseFragment {
    private TextView mTextNoMood;
    private ImageView mImageMood;

    public MoodModFragment(MainActivity context) {
        super(context);
    }

    @Override
    public View onCreateView() {
        View result = View.inflate(getOwner(), R.layout.fragment_mod_notes, null);
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOwner().showFragment(DiaryMwFragment.class);
            }
        });

        mTextNoMood = (TextView) result.findViewById(R.id.text_no_mood);
        return result;
    }

    @Override
    protected void updateDataImpl() {
        // The text is made visible on every refresh before a new tip is chosen.
        mTextNoMood.setVisibility(View.VISIBLE);
        if (mImageMood != null) {
            mImageMood.setVisibility(View.INVISIBLE);
        }

        // HOUR_OF_DAY runs from 0 to 23. With the default of 20, the calorie check starts at
        // 20:00.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= SettingsRecord.getIntValue("notify_time", 20)) {
            // One slot per eating type for today. Slots with nothing logged hold null and are
            // skipped when summing.
            DishRecord[] dishes = new DishRecord[Eating.getCount()];
            Calendar calendar = Calendar.getInstance();
            for (int i = 0; i < Eating.getCount(); ++i) {
                dishes[i] = DishRecord.getDish(i, calendar);
            }

            int summaryCalories = 0;
            for(int i = 0; i < Eating.getCount(); ++i) {
                if (dishes[i] != null) {
                    summaryCalories += dishes[i].getEnergy(true);
                }
            }

            // The norm uses the current weight. Example with a norm of 2000: a total of 1400 is
            // below 1500 and gives a not-enough tip, 2600 is above 2500 and gives an excess tip,
            // and anything from 1500 to 2500 gives a good tip.
            final int correctedNormalEnergy = History.getInstance().getCorrectedNormalEnergy(History.getInstance().getCurrentWeight());
            if (summaryCalories < correctedNormalEnergy - 500) {
                mTextNoMood.setText(Configuration.getInstance().getRandomTip(Tip.TYPE_SMALL_NOTENOUGH).getText());
            } else if (summaryCalories > correctedNormalEnergy + 500) {
                mTextNoMood.setText(Configuration.getInstance().getRandomTip(Tip.TYPE_SMALL_EXCESS).getText());
            } else {
                mTextNoMood.setText(Configuration.getInstance().getRandomTip(Tip.TYPE_SMALL_GOOD).getText());
            }
        } else {
            mTextNoMood.setText(Configuration.getInstance().getRandomTip(Tip.TYPE_SMALL_NEUTRAL).getText());
        }
    }
}
