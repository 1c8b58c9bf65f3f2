/*
 * Edits the breast, waist and thigh values of one MeasuresRecord. setMeasuresRecord hands over the
 * record, and updateDataImpl loads it into three pickers. Each picker listener writes its change
 * straight into that record. OK saves the record, checks bonuses and pops the screen. Cancel pops
 * without saving, though earlier picker changes are already in the in-memory record.
 */
package ru.ellenor.caloriecounter.diary;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightViewCompact;
import ru.ellenor.caloriecounter.WeightViewListener;
import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.MeasuresRecord;
import ru.ellenor.caloriecounter.utils.Convertor;
import ru.ellenor.caloriecounter.utils.Utils;

public class DiaryMwFragmentMeasures extends BaseMwFragment {

	private MeasuresRecord mMeasures;
	private WeightViewCompact mBreastView;
	private WeightViewCompact mWaistView;
	private WeightViewCompact mThighView;

	public DiaryMwFragmentMeasures(MainActivity c) {
		super(c);
	}

	@Override
	public View onCreateView() {
		View res = View.inflate(getOwner(), R.layout.diary_mw_fragment_measures, null);

		((Button)res.findViewById(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getOwner().popFragment();
			}
		});
		
		String unitName = Convertor.measureUnit(getOwner());
		((TextView)res.findViewById(R.id.measures_breast)).setText(getOwner().getString(R.string.measures_breast, unitName));
		((TextView)res.findViewById(R.id.measures_waist)).setText(getOwner().getString(R.string.measures_waist, unitName));
		((TextView)res.findViewById(R.id.measures_thigh)).setText(getOwner().getString(R.string.measures_thigh, unitName));
		
		((Button)res.findViewById(R.id.button_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMeasures.save();
				Date d = new Date();
				// Visit bonuses apply only when the record's timestamp is less than 86,400,000 ms
				// (24 hours) before now. The first-measures bonus applies when its check returns
				// 0. Otherwise, FOR_MEASURES is granted only if both INTERVAL_16HRS checks return
				// 0.
				if (d.getTime() - mMeasures.getTimestamp().getTime() < 24*60*60*1000) {
					if (Bonus.checkBonuses(Bonus.FOR_FIRST_MEASURES, 0, Bonus.INTERVAL_HOUR) == 0) 
						BonusDialog.addBonus(getOwner(), Bonus.FOR_FIRST_MEASURES);
					else
						if ((Bonus.checkBonuses(Bonus.FOR_FIRST_MEASURES, Bonus.INTERVAL_16HRS, Bonus.INTERVAL_HOUR) == 0) && (Bonus.checkBonuses(Bonus.FOR_MEASURES, Bonus.INTERVAL_16HRS, Bonus.INTERVAL_HOUR) == 0))
							BonusDialog.addBonus(getOwner(), Bonus.FOR_MEASURES);
				}
				// The norm bonus is independent of the 24-hour test. Its intervals are 6 and 3
				// days in seconds (518400 and 259200), and Logic must also judge the record to be
				// within norm.
				if (Bonus.checkBonuses(Bonus.FOR_MEASURES_NORM, 6*24*60*60, 3*24*60*60) == 0) 
					if (Logic.getInstance().isMeasuresNorm(mMeasures))
						BonusDialog.addBonus(getOwner(), Bonus.FOR_MEASURES_NORM);
				getOwner().popFragment();
			}
		});
	
		mBreastView = (WeightViewCompact)res.findViewById(R.id.measuresBreastView);
		// Pickers work in thousandths of the display unit. The range 10000..300000 means
		// 10.0..300.0, and the steps 1000 and 100 mean 1 and 0.1, matching the button labels.
		mBreastView.setWeightRange(10000, 300000);
		mBreastView.setDelta(1000, 100);
		mBreastView.setButtonsText("+0,1", "-0,1", "+1", "-1");
		mBreastView.setListener(new WeightViewListener() {	
			@Override
			public void weightDidChange(int value) {
				// The picker value is divided by 1000 and converted to centimetres, so 95500
				// becomes 95.5 display units before MeasuresToCm.
				mMeasures.setBreast(Convertor.MeasuresToCm((float)value/1000.0f));
			}
		});

		mWaistView = (WeightViewCompact)res.findViewById(R.id.measuresWaistView);
		mWaistView.setWeightRange(10000, 300000);
		mWaistView.setDelta(1000, 100);
		mWaistView.setButtonsText("+0,1", "-0,1", "+1", "-1");
		mWaistView.setListener(new WeightViewListener() {	
			@Override
			public void weightDidChange(int value) {
				mMeasures.setWaist(Convertor.MeasuresToCm((float)value/1000.0f));
			}
		});

		mThighView = (WeightViewCompact)res.findViewById(R.id.measuresThighView);
		mThighView.setWeightRange(10000, 300000);
		mThighView.setDelta(1000, 100);
		mThighView.setButtonsText("+0,1", "-0,1", "+1", "-1");
		mThighView.setListener(new WeightViewListener() {	
			@Override
			public void weightDidChange(int value) {
				mMeasures.setThigh(Convertor.MeasuresToCm((float)value/1000.0f));
			}
		});
		
		return res;
	}
	
	// Вызывается при открытии
	public void setMeasuresRecord(MeasuresRecord measures) {
		// Keeps the caller's record itself, so picker changes alter that object in place.
		this.mMeasures = measures;
		updateData();
	}
	
	@Override
	protected void updateDataImpl() {
		if (mMeasures == null)
			return;
		
		// Does the reverse of the listeners: each centimetre value is multiplied by 1000, passed
		// to CmToMeasures, and truncated to int.
		mBreastView.setWeight((int)Convertor.CmToMeasures(mMeasures.getBreast()*1000.0f));
		mWaistView.setWeight((int)Convertor.CmToMeasures(mMeasures.getWaist()*1000.0f));
		mThighView.setWeight((int)Convertor.CmToMeasures(mMeasures.getThigh()*1000.0f));
	}
	
	@Override
	public String getCaption() {
		return getOwner().getString(R.string.diary_caption_measures);
	}
	
	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "DiaryMeasures");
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
