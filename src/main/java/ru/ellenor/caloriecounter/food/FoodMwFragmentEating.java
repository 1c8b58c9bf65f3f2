/*
 * Shows one row per meal of the current day, six rows in the layout, each with a status icon and a
 * health icon taken from that meal's DishRecord. updateDataImpl reloads the records for the
 * current moment and redraws the icons. Tapping a row's text fetches or creates the record for
 * that meal and date, and hands it to a newly shown FoodMwFragment in from-eating mode.
 */
package ru.ellenor.caloriecounter.food;

import android.view.View;
import android.widget.ImageView;

import java.util.Calendar;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.Eating;
import ru.ellenor.caloriecounter.utils.Utils;

public class FoodMwFragmentEating extends BaseMwFragment {

	/**
	 * The three arrays are parallel: index n names the image, text and health views of the same
	 * meal row.
	 */
	private int[] imageIds = { R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5, R.id.image6 };
	private int[] textIds = { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6 };
	private int[] healthIds = { R.id.health1, R.id.health2, R.id.health3, R.id.health4, R.id.health5, R.id.health6 };

	private Calendar date;
	private DishRecord[] dishs;

	private DishRecord mCurrentDish;

	public FoodMwFragmentEating(MainActivity owner) {
		super(owner);
	}

	/**
	 * Icons follow a fixed priority: any real food gives a check mark plus a health colour, else a
	 * photo gives a photo icon, else any listed food gives a note icon. For example, a record with
	 * no real food but a photo shows only the photo icon, and the health image stays cleared.
	 */
	private static void setDish(ImageView image, ImageView healthImage, DishRecord dish) {
		healthImage.setImageBitmap(null);
		if (dish == null) {
			image.setImageBitmap(null);
		} else {
			if (dish.getRealFoodCount() != 0) {
				image.setImageResource(R.drawable.check);
				// Health levels 0, 1 and 2 map to green, orange and red. Any other value leaves
				// the health image empty, as it was cleared above.
				switch (dish.getHealth(true)) {
				case 0:
					healthImage.setImageResource(R.drawable.ic_food_green);
					break;
				case 1:
					healthImage.setImageResource(R.drawable.ic_food_orange);
					break;
				case 2:
					healthImage.setImageResource(R.drawable.ic_food_red);
					break;
				}
			} else if (dish.getPhoto() != null) {
				image.setImageResource(R.drawable.ic_photo);
			} else if (dish.getFoodCount() != 0) {
				image.setImageResource(R.drawable.ic_note);
			} else
				image.setImageBitmap(null);
		}
	}

	@Override
	public View onCreateView() {
		View v = View.inflate(getOwner(), R.layout.food_mw_fragment_eating, null);

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The tapped view's id picks the meal index, so text1 to text6 become 0 to 5. An
				// unmatched id falls back to meal 0.
				int eating = 0;
				if (view.getId() == R.id.text1)
					eating = 0;
				else if (view.getId() == R.id.text2)
					eating = 1;
				else if (view.getId() == R.id.text3)
					eating = 2;
				else if (view.getId() == R.id.text4)
					eating = 3;
				else if (view.getId() == R.id.text5)
					eating = 4;
				else if (view.getId() == R.id.text6)
					eating = 5;

				// Берём блюдо выбранного приёма пищи или создаём новое
				mCurrentDish = DishRecord.getDish(eating, date);
				// A missing record is created in memory with only the screen's date and the meal
				// index. Nothing here stores it.
				if (mCurrentDish == null) { // Нет
					mCurrentDish = new DishRecord();
					mCurrentDish.setTimestamp(date.getTime());
					mCurrentDish.setEating(eating);
				}

				// The cast holds only if showFragment returns an instance of the requested class.
				// The new screen gets the same object kept in mCurrentDish.
				FoodMwFragment fragment = (FoodMwFragment) getOwner().showFragment(FoodMwFragment.class);
				fragment.setFromEating(true);
				fragment.setDish(mCurrentDish);
			}
		};

		// Runs before the view is returned so that date and dishs are set before any click. The
		// icon pass is skipped while mView is still null.
		updateDataImpl();

		for (int n = 0; n < imageIds.length; n++) {
			v.findViewById(textIds[n]).setOnClickListener(listener);
		}

		return v;
	}

	@Override
	protected void updateDataImpl() {
		// date is reset to the current moment on each update, and the click handler reuses it. A
		// tap after midnight with no update in between therefore still opens the previous day's
		// meal.
		date = Calendar.getInstance();

		dishs = new DishRecord[Eating.getCount()];
		for (int i = 0; i < Eating.getCount(); i++) {
			dishs[i] = DishRecord.getDish(i, date);
		}

		View v = mView;
		if (v == null)
			return;

		// The loop covers six rows and reads dishs[n], so Eating.getCount() must be at least six.
		for (int n = 0; n < imageIds.length; n++) {
			ImageView curImage = (ImageView) v.findViewById(imageIds[n]);
			ImageView curHealth = (ImageView) v.findViewById(healthIds[n]);
			DishRecord curDish = dishs[n];
			setDish(curImage, curHealth, curDish);
		}
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.food_caption_select_food);
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}

	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "FoodEating");
	}

}
