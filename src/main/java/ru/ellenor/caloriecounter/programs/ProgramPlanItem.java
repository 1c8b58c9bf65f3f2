/*
 * Renders one day of a program: six meal slots and five training slots, each a ProgramPlanDayItem
 * found by id. setProgramDay asks the Program for each meal's dish and for the day's trainings,
 * both for the current weight from History. It fills the slots, hides empty ones, and shows the
 * divider only when both meals and trainings are present.
 */
package ru.ellenor.caloriecounter.programs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.model.Eating;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.programs.model.Program;

public class ProgramPlanItem extends FrameLayout {

	public ProgramPlanItem(Context context) {
		super(context);

		inflateView(context);
	}

	public ProgramPlanItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflateView(context);
	}

	private void inflateView(Context context) {
		View layout = View.inflate(context, R.layout.program_plan_item, null);

		for (int i = 0; i < foodItems.length; i++) {
			foodItems[i] = (ProgramPlanDayItem) layout
					.findViewById(foodItemIds[i]);
		}

		for (int i = 0; i < trainingItems.length; i++) {
			trainingItems[i] = (ProgramPlanDayItem) layout
					.findViewById(trainingItemIds[i]);
		}

		mDivider = (ImageView) layout.findViewById(R.id.divider);
		mDay = (TextView) layout.findViewById(R.id.day);

		addView(layout);
	}

	public void setProgramDay(Program program, int day) {
		// An out-of-range day returns without touching the views, so a recycled row would keep its
		// previous content.
		if (day < 0 || day >= program.getDays().size())
			return;
		
		// The day label reuses the day1 word with a 1-based number: day 0 shows as 1.
		mDay.setText(getContext().getString(R.string.day1) + " " + (day + 1));

		int curWeight = History.getInstance().getCurrentWeight();
		int dishCount = 0;
		
		// The same index i selects the slot in foodItemIds, the dish from getDish and the meal
		// title from Eating.getResourceId, so all three orders must agree.
		for (int i = 0; i < foodItems.length; i++) {
			DishRecord dish = program.getDish(day, i, curWeight);
			if (dish == null || dish.getFoodCount() == 0) {
				foodItems[i].setVisibility(View.GONE);
				continue;
			}

			foodItems[i].setVisibility(View.VISIBLE);
			
			// Builds one line per food, "name - weight unit", joined by newlines with no trailing
			// newline. For example, two items give "A - 200 g\nB - 150 ml".
			String size = "";
			for (int j = 0; j < dish.getFoodCount(); j++) {
				DishRecordItem dri = dish.getItems().get(j);
				size += dri.getFood().getName();
				size += " - ";
				size += dri.getWeight() + " " + dri.getFood().getUnit();
				
				if (j != dish.getFoodCount() - 1)
					size += "\n";
			}

			foodItems[i].setData(
					getContext().getString(Eating.getResourceId(i)), size, null);
			
			dishCount++;
		}

		List<TrainingRecord> trainings = program.getTrainings(day, curWeight);
		int i = 0;
		// Trainings beyond the fifth slot are not shown.
		for (i = 0; i < trainings.size() && i < trainingItems.length; i++) {
			trainingItems[i].setVisibility(View.VISIBLE);
			TrainingRecord tr = trainings.get(i);
			trainingItems[i].setData(
					null,
					tr.getTraining().getName(),
					tr.getDuration() + " "
							+ getContext().getString(R.string.text_min));
		}

		// Continues from where the fill loop stopped and hides the unused training slots.
		for (; i < trainingItems.length; i++) {
			trainingItems[i].setVisibility(View.GONE);
		}
		
		// The divider separates meals from trainings, so it is hidden if either section is empty.
		if (dishCount == 0 || trainings.size() == 0)
			mDivider.setVisibility(View.GONE);
		else
			mDivider.setVisibility(View.VISIBLE);
	}

	/**
	 * Must equal the length of trainingItemIds, just as foodItems' size 6 matches the six meal
	 * ids.
	 */
	private static final int TRAINING_COUNT = 5;

	private ProgramPlanDayItem[] foodItems = new ProgramPlanDayItem[6];
	private int[] foodItemIds = { R.id.breakfast, R.id.lunch, R.id.dinner,
			R.id.afternoon_snack, R.id.supper, R.id.other };

	private ProgramPlanDayItem[] trainingItems = new ProgramPlanDayItem[TRAINING_COUNT];
	private int[] trainingItemIds = { R.id.training_1, R.id.training_2,
			R.id.training_3, R.id.training_4, R.id.training_5 };

	private ImageView mDivider;
	private TextView mDay;
}
