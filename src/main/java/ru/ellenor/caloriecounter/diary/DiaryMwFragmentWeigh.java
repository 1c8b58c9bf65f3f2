/*
 * Edits the value of one WeightRecord with a single weight picker. setWeightRecord hands over the
 * record, and updateDataImpl loads it into the picker. It also tells whether that day already has
 * a saved weight and refreshes the face icon. The picker listener writes each change into the
 * record. OK saves it, checks bonuses and pops the screen; cancel only pops.
 */
package ru.ellenor.caloriecounter.diary;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightView;
import ru.ellenor.caloriecounter.WeightViewListener;
import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.utils.CalendarUtils;
import ru.ellenor.caloriecounter.utils.Convertor;
import ru.ellenor.caloriecounter.utils.Utils;

public class DiaryMwFragmentWeigh extends BaseMwFragment {

	private WeightRecord mWeight;
	private WeightView mWeightView;
	private TextView mTextTip;
	
	public DiaryMwFragmentWeigh(MainActivity c) {
		super(c);
	}

	@Override
	public View onCreateView() {
		View res = View.inflate(getOwner(), R.layout.diary_mw_fragment_weigh, null);

		((Button)res.findViewById(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getOwner().popFragment();
			}
		});
	
		((Button)res.findViewById(R.id.button_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWeight.save();
				Date d = new Date();
				// Visit bonuses apply only when the record is less than 24 hours old. First-weight
				// is checked first, then FOR_WEIGHT, which needs both INTERVAL_16HRS checks to
				// return 0.
				if (d.getTime() - mWeight.getTimestamp().getTime() < 24*60*60*1000) {
					if (Bonus.checkBonuses(Bonus.FOR_FIRST_WEIGHT, 0, Bonus.INTERVAL_HOUR) == 0) 
						BonusDialog.addBonus(getOwner(), Bonus.FOR_FIRST_WEIGHT);
					else
						if ((Bonus.checkBonuses(Bonus.FOR_FIRST_WEIGHT, Bonus.INTERVAL_16HRS, Bonus.INTERVAL_HOUR) == 0) && (Bonus.checkBonuses(Bonus.FOR_WEIGHT, Bonus.INTERVAL_16HRS, Bonus.INTERVAL_HOUR) == 0))
							BonusDialog.addBonus(getOwner(), Bonus.FOR_WEIGHT);
				}
				// Weight-norm bonus: intervals of 6 and 3 days in seconds, and
				// Logic.isWeightNorm(3) must be true.
				if (Bonus.checkBonuses(Bonus.FOR_WEIGHT_NORM, 6*24*60*60, 3*24*60*60) == 0) 
					if (Logic.getInstance().isWeightNorm(3))
						BonusDialog.addBonus(getOwner(), Bonus.FOR_WEIGHT_NORM);
				getOwner().popFragment();
			}
		});
	
		mWeightView = (WeightView)res.findViewById(R.id.weightView);
		// The picker counts thousandths, so 30000..1000000 spans 30.0..1000.0 display units, with
		// steps of 1 and 0.1.
		mWeightView.setWeightRange(30000, 1000000);
		mWeightView.setDelta(1000, 100);
		mWeightView.setButtonsText("+0,1", "-0,1", "+1", "-1");
		mWeightView.setListener(new WeightViewListener() {
			@Override
			public void weightDidChange(int value) {
				// Stores WeightToKg of the raw picker value, truncated to int.
				mWeight.setValue((int)Convertor.WeightToKg(value));
			}
		});
		
		mTextTip = (TextView)res.findViewById(R.id.text_tip);
		
		return res;
	}
	
	// Вызывается при открытии
	public void setWeightRecord(WeightRecord weight) {
		this.mWeight = weight;
		updateData();
	}
	
	@Override
	protected void updateDataImpl() {
		if (mWeight != null) {
			// Looks up a saved weight for the record's own day, via a Calendar built from its
			// timestamp. A new record from the day screen therefore shows diary_no_weight.
			if (WeightRecord.getWeight(CalendarUtils.create(mWeight.getTimestamp())) == null)
				mTextTip.setText(R.string.diary_no_weight);
			else
				mTextTip.setText(R.string.weight_already);
			mWeightView.setWeight((int)Convertor.KgToWeight(mWeight.getValue()));
		}
		
		// The icon is refreshed even when no record has been set. mView comes from the base class.
		ImageView icon = (ImageView)mView.findViewById(R.id.image_icon);
		if (icon != null)
			Level.updateFaceImage(getOwner(), icon);
	}
	
	@Override
	public String getCaption() {
		return getOwner().getString(R.string.diary_caption_weigh);
	}
	
	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "DiaryWeight");
	}
	
	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}
}
