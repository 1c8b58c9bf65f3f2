/*
 * Settings screen for the user's profile, calorie norm, meal times, tips and reminders.
 * onCreateView inflates the layout and binds the widgets. Checkbox listeners copy their states
 * into the mCur* fields, while the units, gender and lifeway spinners act at once. updateDataImpl
 * then fills the widgets from SettingsRecord and the UserRecord. saveSettings validates the fields
 * in a fixed order and stops at the first bad one with an error dialog; otherwise it writes the
 * profile and settings and refreshes reminders, and the screen closes only when it succeeds.
 */
package ru.ellenor.caloriecounter.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Locale;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.GenderSelectAdapter;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.LifewaySelectAdapter;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.UnitsSelectAdapter;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Units;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.reminder.ReminderHelper;
import ru.ellenor.caloriecounter.utils.Convertor;
import ru.ellenor.caloriecounter.utils.TimeSelectAdapter;
import ru.ellenor.caloriecounter.utils.Utils;

public class SettingsMwFragment extends BaseMwFragment {
	
	public SettingsMwFragment(MainActivity owner) {
		super(owner);
	}

	/**
	 * Profile being edited; the gender and lifeway listeners change it at once, but it only
	 * reaches storage when saveSettings calls mUser.save().
	 */
	private UserRecord mUser;

    private View mView;
    private View mHeightCmView;
    private View mHeightFtView;

	private Spinner mUnitsSpinner;
    private Spinner mGenderSpinner;
	private EditText mAgeEdit;
	private EditText mHeightEdit;
    private EditText mHeightFtEdit;
    private EditText mHeightInEdit;
	private EditText mInitialWeightEdit;
    private EditText mTargetWeightEdit;
	private Spinner mLifewaySpinner;
	private CheckBox mAutoCalories;
	private CheckBox mUseTrainings;
	private CheckBox mShowTips;
	private CheckBox mShowCommercialTips;

	/**
	 * Checkbox states copied by the listeners and seeded by updateDataImpl; saveSettings reads
	 * these fields, not the checkboxes themselves.
	 */
	private boolean mCurAutoCalories;
	private boolean mCurUseTrainings;
	private boolean mCurShowTips;
	private boolean mCurShowCommercialTips;
	private boolean mCurDisableBonuses;
	private EditText mCaloriesNorm;
	private Spinner mBreakfastSpinner;
	private Spinner mDinnerSpinner;
	private Spinner mSupperSpinner;
	private Spinner mNotifySpinner;
	private boolean mCurNotify;
	private CheckBox mNotify;
	private boolean mCurNotifyFood;
	private CheckBox mNotifyFood;
	private CheckBox mDisableBonuses;


    @Override
	public String getCaption() {
		return getOwner().getString(R.string.settings_caption);
	}

    @Override
    public View onCreateView() {
        mView = View.inflate(getOwner(), R.layout.settings_mw_fragment, null);
        mHeightCmView = mView.findViewById(R.id.height_cm);
        mHeightFtView = mView.findViewById(R.id.height_feet);
        
		mUser = UserRecord.getUserRecord();
		
		mUnitsSpinner = (Spinner) mView.findViewById(R.id.settings_units);
		mUnitsSpinner.setAdapter(new UnitsSelectAdapter());
		mUnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Units is written now, not on save, because saveSettings and updateDataImpl both
				// read it back from SettingsRecord. The height and weight fields are then converted
				// in place, keeping the other unsaved edits.
				int units = (Integer)parent.getItemAtPosition(position);
				// Reselecting the stored units, as happens when updateDataImpl selects them,
				// leaves the fields untouched instead of converting them a second time.
				if (units == SettingsRecord.getIntValue("units", Units.METRIC)) {
					return;
				}
				// Both weights are parsed to kg before the new units are stored and formatted back
				// after it, so the kg value is what carries across the switch; an unparsable field
				// gives -1 and is left as typed.
				float initialKg = readKg(mInitialWeightEdit);
				float targetKg = readKg(mTargetWeightEdit);
				SettingsRecord.setIntValue("units", units);
				showKg(mInitialWeightEdit, initialKg);
				showKg(mTargetWeightEdit, targetKg);
				convertHeightFields(units);
			}
		});
		
		mGenderSpinner = (Spinner) mView.findViewById(R.id.settings_gender);
		mGenderSpinner.setAdapter(new GenderSelectAdapter());
		mGenderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Integer gender = (Integer) parent.getItemAtPosition(position);
				// Only changes the in-memory profile; nothing is persisted until a successful
				// save.
				mUser.setGender(gender);
			}
		});
		
		mAgeEdit = (EditText) mView.findViewById(R.id.settings_age);
        mHeightEdit = (EditText) mView.findViewById(R.id.settings_height);
        mHeightFtEdit = (EditText) mView.findViewById(R.id.settings_height_ft);
        mHeightInEdit = (EditText) mView.findViewById(R.id.settings_height_in);
        mInitialWeightEdit = (EditText) mView.findViewById(R.id.settings_initial_weight);
        mTargetWeightEdit = (EditText) mView.findViewById(R.id.settings_target_weight);
		
		mNotifyFood = (CheckBox) mView.findViewById(R.id.settings_notify_food);
		mNotifyFood.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mCurNotifyFood = isChecked;
			}
		});
		
		mNotify = (CheckBox) mView.findViewById(R.id.settings_notify);
		mNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mCurNotify = isChecked;
			}
		});
		
		mLifewaySpinner = (Spinner) mView.findViewById(R.id.settings_lifeway);
		mLifewaySpinner.setAdapter(new LifewaySelectAdapter());
		mLifewaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Integer lifeway = (Integer)parent.getItemAtPosition(position);
				mUser.setLifeway(lifeway);
			}
		});
		
		mAutoCalories = (CheckBox) mView.findViewById(R.id.settings_autocalories);
		mAutoCalories.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				mCurAutoCalories = isChecked;
				// A manual norm can only be typed while automatic calories are off; the field is
				// greyed while disabled.
				mCaloriesNorm.setEnabled(!isChecked);
				mCaloriesNorm.setTextColor(getOwner().getResources().getColor(isChecked? R.color.settings_disabled_text : R.color.text));
			}
		});
		mUseTrainings = (CheckBox) mView.findViewById(R.id.settings_updatecalories);
		mUseTrainings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mCurUseTrainings = isChecked;
			}
		});
		
		mShowTips = (CheckBox) mView.findViewById(R.id.settings_tips);
		mShowTips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mCurShowTips = isChecked;
				// Commercial tips can only be toggled while tips are shown, but their own state is
				// kept and saved either way.
				mView.findViewById(R.id.settings_commercialtips).setEnabled(isChecked);
			}
		});
		
		mShowCommercialTips = (CheckBox) mView.findViewById(R.id.settings_commercialtips);
		mShowCommercialTips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mCurShowCommercialTips = isChecked;
			}
		});
		
		mDisableBonuses = (CheckBox) mView.findViewById(R.id.settings_disablebonuses);
		mDisableBonuses.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mCurDisableBonuses = isChecked;
			}
		});
		
		mCaloriesNorm = (EditText) mView.findViewById(R.id.settings_caloriesnorm);
		
		mBreakfastSpinner = (Spinner) mView.findViewById(R.id.settings_breakfast);
		// Each adapter covers the hour range given, and position and hour differ by the first
		// hour: breakfast position 3 is hour 9.
		mBreakfastSpinner.setAdapter(new TimeSelectAdapter(6, 11));
		
		mDinnerSpinner = (Spinner) mView.findViewById(R.id.settings_dinner);
		mDinnerSpinner.setAdapter(new TimeSelectAdapter(12, 16));
		
		mSupperSpinner = (Spinner) mView.findViewById(R.id.settings_supper);
		mSupperSpinner.setAdapter(new TimeSelectAdapter(17, 22));
		
		mNotifySpinner = (Spinner) mView.findViewById(R.id.settings_notifyTime);
		mNotifySpinner.setAdapter(new TimeSelectAdapter(6, 23));
		
		((Button)mView.findViewById(R.id.button_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(saveSettings()) {
					getOwner().popFragment();
				}
			}
		});
        return mView;
    }
	
	/**
	 * Checks age, height, manual calorie norm, initial weight and target weight in that order; the
	 * first failure shows an error dialog and returns false before anything is written. On success
	 * it saves the profile, stores the settings, reschedules reminders and returns true.
	 */
	private boolean saveSettings() {
		boolean error = false;
		
		int age = 0;
		int height = 0;
		// Decides whether height is read as cm or as feet plus inches; the units listener has
		// already stored any change of units.
		int units = SettingsRecord.getIntValue("units", Units.METRIC);
		float initialWeight = 0.0f;
        float targetWeight = 0.0f;

        AlertDialog.Builder builder = new AlertDialog.Builder(getOwner());

        // an unparsable age stays 0 and fails the range check below
        try {
			age = Integer.parseInt(mAgeEdit.getText().toString());
		} catch (NumberFormatException e) {
		}											
		
		// Accepted ages are 7 to 100 inclusive.
		if (age < 7 || age > 100) {
			error = true;
		}
		if (error){
			builder.setTitle(getOwner().getString(R.string.error));
			builder.setMessage(getOwner().getString(R.string.age_interval));
			builder.setPositiveButton(getOwner().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
			});
			builder.show();
			return false;
		}

		try {
            if(units == Units.METRIC) {
                height = Integer.parseInt(mHeightEdit.getText().toString());
            } else {
                // Feet are required and an unparsable value is an error, while missing inches
                // count as 0, so "5" alone means 5 ft 0 in.
                int ft = Integer.parseInt(mHeightFtEdit.getText().toString());
                int in = 0;
                try {
                    in = Integer.parseInt(mHeightInEdit.getText().toString());
                } catch (NumberFormatException e) {
                }
                // The converted centimetres are truncated to int before the 30 to 300 range check.
                height = (int)Convertor.FtToCm(ft, in);
            }
		} catch (NumberFormatException e) {
			error = true;
		}

		if (height < 30 || height > 300) {
			error = true;
		}
		if (error){
			builder.setTitle(getOwner().getString(R.string.error));
			builder.setMessage(getOwner().getString(R.string.height_interval));
			builder.setPositiveButton(getOwner().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
			});
			builder.show();
			return false;
		}

		int calories = 0;
		// The norm is only checked and stored when entered manually; with automatic calories the
		// field's text is ignored and the stored calories_norm stays as it was.
		if(!mCurAutoCalories) {
			try {
				calories = Integer.parseInt(mCaloriesNorm.getText().toString());
			} catch (NumberFormatException e) {
				error = true;
			}

			if (calories < 100 || calories > 10000) {
				error = true;
			}
			if (error){
				builder.setTitle(getOwner().getString(R.string.error));
				builder.setMessage(getOwner().getString(R.string.norm_interval));
				builder.setPositiveButton(getOwner().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                }
				});
				builder.show();
				return false;
			}
		}

		try {
			String value = mInitialWeightEdit.getText().toString();
			// WeightToKg turns the shown value into kg, so the 30 to 300 bound is in kg whichever
			// units are displayed.
			initialWeight = Convertor.WeightToKg(Float.parseFloat(value));
		} catch (NumberFormatException e) {
			error = true;
		}

		if (initialWeight < 30 || initialWeight > 300) {
			error = true;
		}
		if (error){
			builder.setTitle(getOwner().getString(R.string.error));
			builder.setMessage(getOwner().getString(R.string.weight_interval));
			builder.setPositiveButton(getOwner().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
			});
			builder.show();
			return false;
		}

        try {
            String value = mTargetWeightEdit.getText().toString();
            targetWeight = Convertor.WeightToKg(Float.parseFloat(value));
        } catch (NumberFormatException e) {
            error = true;
        }

        if (targetWeight < 30 || targetWeight > 300) {
            error = true;
        }
        if (error){
            builder.setTitle(getOwner().getString(R.string.error));
            builder.setMessage(getOwner().getString(R.string.weight_interval));
            builder.setPositiveButton(getOwner().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
            return false;
        }

		mUser.setAge(age);
		// Gender and lifeway are taken from the selected positions rather than from the adapters'
		// items.
		mUser.setGender(mGenderSpinner.getSelectedItemPosition());
		mUser.setHeight(height);
        // Weights are stored as thousandths of a kilogram, truncated: 72.5 kg becomes 72500.
        mUser.setWeight((int) (1000 * initialWeight));
        mUser.setTargetWeight((int) (1000 * targetWeight));
		mUser.setLifeway(mLifewaySpinner.getSelectedItemPosition());
		mUser.save();
		
		// The saved initial weight is also recorded as start_weight.
		SettingsRecord.setIntValue("start_weight", mUser.getWeight());
		SettingsRecord.setBoolValue("notify_food", mCurNotifyFood);
		SettingsRecord.setBoolValue("notify_daily", mCurNotify);
		// manual_calories, discard_trainings, discard_tips and discard_commercial are stored as
		// the negation of their checkboxes; updateDataImpl negates them back.
		SettingsRecord.setBoolValue("manual_calories", !mCurAutoCalories);
		SettingsRecord.setBoolValue("discard_trainings", !mCurUseTrainings);
		SettingsRecord.setBoolValue("discard_tips", !mCurShowTips);
		SettingsRecord.setBoolValue("discard_commercial", !mCurShowCommercialTips);
		SettingsRecord.setBoolValue("disable_bonuses", mCurDisableBonuses);
		
		if(!mCurAutoCalories) {
			SettingsRecord.setIntValue("calories_norm", calories);
		}

		// Positions are turned back into hours by adding each adapter's first hour.
		SettingsRecord.setIntValue("breakfast_time", mBreakfastSpinner.getSelectedItemPosition() + 6);
		SettingsRecord.setIntValue("dinner_time", mDinnerSpinner.getSelectedItemPosition() + 12);
		SettingsRecord.setIntValue("supper_time", mSupperSpinner.getSelectedItemPosition() + 17);
		SettingsRecord.setIntValue("notify_time", mNotifySpinner.getSelectedItemPosition() + 6);
		// Runs after the meal times, notification time and notification flags are stored, so the
		// reminders are rebuilt from the new values.
		ReminderHelper.instance().updateReminders(getOwner());
		
		return true;
	}

	/**
	 * Fills the widgets from storage: height in cm or as feet and inches depending on units,
	 * weights converted from thousandths of a kg into display units with one decimal, and each
	 * checkbox set together with its mCur* field.
	 */
	@Override
	protected void updateDataImpl() {
		int units = SettingsRecord.getIntValue("units", Units.METRIC);
		mUnitsSpinner.setSelection(units);
        if(units == Units.METRIC) {
            mHeightCmView.setVisibility(View.VISIBLE);
            mHeightFtView.setVisibility(View.GONE);
            mHeightEdit.setText("" + mUser.getHeight());
        } else {
            mHeightCmView.setVisibility(View.GONE);
            mHeightFtView.setVisibility(View.VISIBLE);
            Convertor.NMHeight ftin = Convertor.CmToFt(mUser.getHeight());
            mHeightFtEdit.setText("" + ftin.ft);
            mHeightInEdit.setText("" + ftin.in);
        }

        mUser = UserRecord.getUserRecord();
		mGenderSpinner.setSelection(mUser.getGender());
		mAgeEdit.setText("" + mUser.getAge());
        // Locale.US keeps a dot as the decimal separator, so Float.parseFloat can read the text
        // back on save.
        mInitialWeightEdit.setText(String.format(Locale.US, "%.01f", Convertor.KgToWeight(mUser.getWeight() / 1000.0f)));
        mTargetWeightEdit.setText(String.format(Locale.US, "%.01f", Convertor.KgToWeight(mUser.getTargetWeight() / 1000.0f)));
		
		mLifewaySpinner.setSelection(mUser.getLifeway());
		
		mCurNotifyFood = SettingsRecord.getBoolValue("notify_food", true);
		mNotifyFood.setChecked(mCurNotifyFood);

		mCurNotify = SettingsRecord.getBoolValue("notify_daily", true);
		mNotify.setChecked(mCurNotify);
		
		mCurAutoCalories = !SettingsRecord.getBoolValue("manual_calories", false);
		mAutoCalories.setChecked(mCurAutoCalories);
		// Repeats the listener's enabling and greying, since setChecked does not call the listener
		// when the state is unchanged.
		mCaloriesNorm.setEnabled(!mCurAutoCalories);
		mCaloriesNorm.setTextColor(getOwner().getResources().getColor(mCurAutoCalories? R.color.settings_disabled_text : R.color.text));

		mCurUseTrainings = !SettingsRecord.getBoolValue("discard_trainings", false);
		mUseTrainings.setChecked(mCurUseTrainings);

		mCurShowTips = !SettingsRecord.getBoolValue("discard_tips", false);
		mShowTips.setChecked(mCurShowTips);
		
		mView.findViewById(R.id.settings_commercialtips).setEnabled(mCurShowTips);
		mCurShowCommercialTips = !SettingsRecord.getBoolValue("discard_commercial", false);
		mShowCommercialTips.setChecked(mCurShowCommercialTips);

		mCurDisableBonuses = SettingsRecord.getBoolValue("disable_bonuses", false);
		mDisableBonuses.setChecked(mCurDisableBonuses);
		
		// With no stored norm, the field shows History's normal energy for the target weight.
		mCaloriesNorm.setText("" + SettingsRecord.getIntValue("calories_norm", 
				History.getInstance().getNormalEnergy(mUser.getTargetWeight())));
		
		// The defaults of 9, 14, 19 and 20 o'clock select positions 3, 2, 2 and 14.
		mBreakfastSpinner.setSelection(SettingsRecord.getIntValue("breakfast_time", 9) - 6);
		mDinnerSpinner.setSelection(SettingsRecord.getIntValue("dinner_time", 14) - 12);
		mSupperSpinner.setSelection(SettingsRecord.getIntValue("supper_time", 19) - 17);
		mNotifySpinner.setSelection(SettingsRecord.getIntValue("notify_time", 20) - 6);
	}

	/**
	 * Returns the field's value in kg, or -1 when it can't be parsed, which showKg treats as
	 * "leave the field as it is".
	 */
	private float readKg(EditText edit) {
		try {
			return Convertor.WeightToKg(Float.parseFloat(edit.getText().toString()));
		} catch (NumberFormatException e) {
			return -1.0f;
		}
	}

	private void showKg(EditText edit, float kg) {
		if (kg >= 0) {
			edit.setText(String.format(Locale.US, "%.01f", Convertor.KgToWeight(kg)));
		}
	}

	/**
	 * Rewrites the height into the fields of the new units and shows only those. Going to metric,
	 * missing inches count as 0 and an unparsable feet value leaves the cm field as it was; going
	 * to imperial, an unparsable cm value leaves feet and inches unchanged.
	 */
	private void convertHeightFields(int units) {
		try {
			if (units == Units.METRIC) {
				int in = 0;
				try {
					in = Integer.parseInt(mHeightInEdit.getText().toString());
				} catch (NumberFormatException e) {
				}
				int ft = Integer.parseInt(mHeightFtEdit.getText().toString());
				mHeightEdit.setText("" + (int)Convertor.FtToCm(ft, in));
			} else {
				Convertor.NMHeight ftin = Convertor.CmToFt(Integer.parseInt(mHeightEdit.getText().toString()));
				mHeightFtEdit.setText("" + ftin.ft);
				mHeightInEdit.setText("" + ftin.in);
			}
		} catch (NumberFormatException e) {
		}
		// The visible height fields follow the new units even when no conversion took place.
		mHeightCmView.setVisibility(units == Units.METRIC ? View.VISIBLE : View.GONE);
		mHeightFtView.setVisibility(units == Units.METRIC ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}
	
	@Override
	public void onLeftButtonClick() {
		// Back also saves, so invalid input keeps the user on this screen behind the error dialog.
		if(saveSettings()) {
			getOwner().popFragment();
		}
	}
	
	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "Settings");
	}

}
