/*
 * Main-screen card that shows weight progress toward the target and the bonus total. onCreateView
 * wires the chart area and the detail button to open the chart screen, and the bonus area to open
 * the bonus screen. updateDataImpl draws recent weight records and computes how far the current
 * weight is from the target. When the target is reached, it resets the start and target weights to
 * the current weight and opens a dialog for a new target. The dialog callbacks, either directly or
 * through a warning dialog, end in the same weight-achieved bonus check.
 */
package ru.ellenor.caloriecounter.diary;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.NewTargetWeightDialog;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.TargetWeightDialogListener;
import ru.ellenor.caloriecounter.TintedDrawable;
import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.bonus.BonusMwFragment;
import ru.ellenor.caloriecounter.chart.DiaryMwFragmentChart;
import ru.ellenor.caloriecounter.chart.NoStatDialog;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.utils.Convertor;
import ru.ellenor.caloriecounter.utils.NotifyDialog;
import ru.ellenor.caloriecounter.utils.NotifyDialogListener;

/** 
 *  Фрагмент на главном экране - отображение прогресса
 */ 
public class DiaryModFragment extends BaseFragment implements TargetWeightDialogListener, NotifyDialogListener {

	public DiaryModFragment(MainActivity owner) {
		super(owner);
	}

	@Override
	public View onCreateView() {
		View view = View.inflate(getOwner(), R.layout.fragment_mod_diary, null);
		
		mContainerChart = view.findViewById(R.id.container_chart);
		mContainerChart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDiary();
			}
		});
		mChartChart = (DiaryViewChart)view.findViewById(R.id.chart_chart);
		mTextChart = (TextView)view.findViewById(R.id.text_chart);
		mImageChartQuest = (ImageView)view.findViewById(R.id.image_chart_quest);
						
		mContainerBonus = view.findViewById(R.id.container_bonus);
		mContainerBonus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBonus();
			}
		});
		mTextBonus = (TextView)view.findViewById(R.id.text_bonus);
						
		mButtonDetail = (Button)view.findViewById(R.id.button_detail);
		mButtonDetail.setBackgroundDrawable(TintedDrawable.getTintedDrawable(getOwner(), mButtonDetail.getBackground(), R.color.bg_detail));
		mButtonDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDiary();
			}
		});
		
		return view;
	}

	private DiaryViewChart mChartChart;
	private TextView mTextChart;
	private ImageView mImageChartQuest;
	private View mContainerChart;
	private View mContainerBonus;
	private Button mButtonDetail;
	private TextView mTextBonus;
	
	@Override
	protected void updateDataImpl() {
		WeightRecord[] chartList = History.getInstance().getWeightForChart(14);
		mChartChart.setValues(chartList, 1000);
		
		// The question image shows when there are fewer than two weight records; otherwise it is
		// hidden but still takes layout space, because INVISIBLE is used rather than GONE.
		if (chartList.length < 2) {
			mImageChartQuest.setVisibility(View.VISIBLE);
		} else {
			mImageChartQuest.setVisibility(View.INVISIBLE);
		}
		
		UserRecord userRecord = UserRecord.getUserRecord();
		// The start weight comes from settings and falls back to the user's weight when none is
		// stored.
		int startWeight = SettingsRecord.getIntValue("start_weight", userRecord.getWeight());
		
		int currentWeight = History.getInstance().getCurrentWeight();
		// The sign is arranged so a positive delta means the target is not yet reached, whether
		// the user is losing or gaining weight. For example, start 80000, target 70000 and current
		// 75000 give 5000; start 60000, target 65000 and current 62000 give 3000.
		int deltaWeight = startWeight >= userRecord.getTargetWeight() ? currentWeight - userRecord.getTargetWeight() : userRecord.getTargetWeight() - currentWeight;
		
		if (startWeight != userRecord.getTargetWeight()) {
			if (deltaWeight > 0) {
				// Integer division plus one rounds up to whole units: 4500 gives 4+1=5, and an
				// exact 5000 also becomes 6.
				mTextChart.setText(getOwner().getResources().getString(R.string.diary_ostalos, (int)Convertor.KgToWeight(deltaWeight/1000+1), Convertor.weightUnit(getOwner())));
			} else {
				mTextChart.setText(R.string.diary_result_complete);
				
				// Setting both start and target to the current weight makes the next update take
				// the maintenance branch below, where start equals target.
				SettingsRecord.setIntValue("start_weight", currentWeight);
				userRecord.setTargetWeight(currentWeight);
				userRecord.save();
				
				NewTargetWeightDialog dialog = new NewTargetWeightDialog(getOwner());
				// The suggested new target repeats the previous change: start 80000 and current
				// 70000 suggest 60000.
				dialog.setWeight(2*currentWeight - startWeight);
				dialog.setListener(this);
				
				dialog.show();
			}
		} else {
			// In maintenance the delta is current minus target. Drifting more than 1000 above
			// shows diary_more, more than 1000 below shows diary_less, and anything within that
			// band counts as complete. For example, current 72500 with target 70000 gives 2500,
			// shown as 2.5 converted and then truncated by the int cast.
			if (deltaWeight > 1000) {
				mTextChart.setText(getOwner().getResources().getString(R.string.diary_more, (int)Convertor.KgToWeight(deltaWeight/1000.f), Convertor.weightUnit(getOwner())));
			} else if (deltaWeight < -1000) {
				mTextChart.setText(getOwner().getResources().getString(R.string.diary_less, (int)Convertor.KgToWeight(-deltaWeight/1000.f), Convertor.weightUnit(getOwner())));
			} else {
				mTextChart.setText(R.string.diary_result_complete);
			}
		}
		
		int bonusCount = Bonus.getBonusTotal();
		// The bonus text shows the total, a slash, and the discount count that Protect derives
		// from that total.
		mTextBonus.setText(bonusCount + " / " + Protect.getInstance().getDiscountBonusCount(bonusCount));
	}

	@Override
	public void onWeightCancel() {
		// Cancelling the new target shows a warning; its OK button leads to onNotifyDialogOk,
		// which runs the same bonus check as onWeightOk.
		NotifyDialog dialog = new NotifyDialog(getOwner());
		dialog.setListener(this);
		dialog.setText(getOwner().getString(R.string.weight_save_warning));
		
		dialog.show();
	}

	@Override
	public void onWeightOk(int newWeight) {
		int currentWeight = History.getInstance().getCurrentWeight();
		
		String unit =  Convertor.weightUnit(getOwner());
		
		// The text shows the absolute difference between the current weight and the chosen target,
		// or complete when the two are equal.
		if (currentWeight == newWeight) {
			mTextChart.setText(R.string.diary_result_complete);
		} else if (currentWeight > newWeight) {
			mTextChart.setText(getOwner().getResources().getString(R.string.diary_ostalos, (int)Convertor.KgToWeight((currentWeight-newWeight)/1000.0f), unit));
		} else if (currentWeight < newWeight) {
			mTextChart.setText(getOwner().getResources().getString(R.string.diary_ostalos, (int)Convertor.KgToWeight((newWeight-currentWeight)/1000.0f), unit));
		}
		
		// The weight-achieved bonus is added only when checkBonuses returns zero for this bonus
		// type.
		if (Bonus.checkBonuses(Bonus.FOR_WEIGHT_ACHIEVED, 604800, Bonus.INTERVAL_HOUR) == 0) {
			BonusDialog.addBonus(getOwner(), Bonus.FOR_WEIGHT_ACHIEVED);
		}
	}

	private void showDiary() {
		// The chart screen opens first, and NoStatDialog is shown over it only when the app is not
		// purchased and pro features are not free.
		getOwner().showFragment(DiaryMwFragmentChart.class);
		
		try {
			if (!Protect.getInstance().isPurchased(getOwner()) && !Logic.getInstance().proFeaturesFree()) {
				new NoStatDialog(getOwner(), getOwner()).show();
			}
		} catch (Protect.NoInternetException e) {}
	}
	
	private void showBonus() {
		getOwner().showFragment(BonusMwFragment.class);
	}

	@Override
	public void onNotifyDialogOk() {
		if (Bonus.checkBonuses(Bonus.FOR_WEIGHT_ACHIEVED, 604800, Bonus.INTERVAL_HOUR) == 0) {
			BonusDialog.addBonus(getOwner(), Bonus.FOR_WEIGHT_ACHIEVED);
		}
	}
}
