/*
 * Lists the help topics. Each one pairs a text resource with the HelpClass balloon shape that
 * HelpView draws it in.
 */
package ru.ellenor.caloriecounter.help;

import android.content.Context;

import ru.ellenor.caloriecounter.R;

public enum HelpItem
{
	/**
	 * Several items share one shape, such as MainFood, MainProgramStart and MainProgram on Class4,
	 * so they differ only in text.
	 */
	FoodNew(R.string.help_food_new, HelpClass.Class1), FoodPortion(R.string.help_food_portion, HelpClass.Class6), FoodSearch(
			R.string.help_food_search, HelpClass.Class2), MainCalendar(R.string.help_main_calendar, HelpClass.Class3), MainFood(
			R.string.help_main_food, HelpClass.Class4), MainProgramStart(R.string.help_main_program_start,
			HelpClass.Class4), MainProgram(R.string.help_main_program, HelpClass.Class4), MainShare(
			R.string.help_main_share, HelpClass.Class3), MainTraining(R.string.help_main_training, HelpClass.Class3), MainWeight(
			R.string.help_main_weight, HelpClass.Class5), Mood(R.string.help_mood, HelpClass.Class2), TrainingIntens(
			R.string.help_training_intens, HelpClass.Class7), TrainingNew(R.string.help_training_new,
			HelpClass.Class1), TrainingSearch(R.string.help_training_search, HelpClass.Class2);

	private int mTextId;
	private HelpClass mHelpClass;

	private HelpItem(int textId, HelpClass helpClass) {
		mTextId = textId;
		mHelpClass = helpClass;
	}

	/**
	 * The text is resolved from the given context on each call.
	 */
	public String getText(Context ctx) {
		return ctx.getString(mTextId);
	}

	public HelpClass getHelpClass() {
		return mHelpClass;
	}
}
