/*
 * Water reminder settings screen with a frequency choice and a start and end hour from 6 to 23.
 * The frequency is stored as soon as it is picked and the screen is refreshed. The start and end
 * hours are stored only when the OK or back button runs saveSettings, which also reschedules
 * reminders. Both buttons then close the screen.
 */
package ru.ellenor.caloriecounter.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.reminder.ReminderHelper;
import ru.ellenor.caloriecounter.utils.SimpleSpinnerAdapter;
import ru.ellenor.caloriecounter.utils.TimeSelectAdapter;
import ru.ellenor.caloriecounter.utils.Utils;

public class SettingsWaterMwFragment extends BaseMwFragment {

	private Spinner mFreqSpinner;
	private Spinner mStartSpinner;
	private Spinner mEndSpinner;
	private View mView;

	public SettingsWaterMwFragment(MainActivity owner) {
		super(owner);
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.water_reminder);
	}

	@Override
	public View onCreateView() {
		mView = View.inflate(getOwner(), R.layout.settings_water_mw_fragment,
				null);
		
		mFreqSpinner = (Spinner) mView.findViewById(R.id.water_reminder);
		mFreqSpinner.setAdapter(new SimpleSpinnerAdapter() {
			
			// Labels for the three frequency choices; getCount returns 3 to match this array.
			private final int items[] = {R.string.no_reminder, R.string.one_hour, R.string.two_hours};
			
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public String itemText(int position) {
				return getOwner().getString(items[position]);
			}
		});
		mFreqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The selected item is stored as water_reminders straight away, not on save, and
				// updateData is then called to refresh the screen.
				int val = (Integer) parent.getItemAtPosition(position);
				SettingsRecord.setIntValue("water_reminders", val);
				updateData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		mStartSpinner = (Spinner) mView.findViewById(R.id.water_from);
		mStartSpinner.setAdapter(new TimeSelectAdapter(6, 23));

		mEndSpinner = (Spinner) mView.findViewById(R.id.water_to);
		mEndSpinner.setAdapter(new TimeSelectAdapter(6, 23));
		
		((Button) mView.findViewById(R.id.button_ok))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(saveSettings()) {
							getOwner().popFragment();
						}
					}
				});

		return mView;
	}
	
	private boolean saveSettings() {
		// Hours are position plus 6, the adapters' first hour; start and end are stored as chosen
		// and not checked against each other.
		SettingsRecord.setIntValue("water_reminder_start", mStartSpinner.getSelectedItemPosition() + 6);
		SettingsRecord.setIntValue("water_reminder_end", mEndSpinner.getSelectedItemPosition() + 6);
		ReminderHelper.instance().updateReminders(getOwner());
		// Nothing here can fail, so both close paths always pop the screen.
		return true;
	}

	@Override
	protected void updateDataImpl() {
		ImageView image = (ImageView) mView.findViewById(R.id.image_icon);
		// The null check skips the face update when the layout has no such icon.
		if (image != null) {
			Level.updateFaceImage(getOwner(), image);
		}
		// The default 0 selects the first entry, the no-reminder label.
		mFreqSpinner.setSelection(SettingsRecord.getIntValue("water_reminders", 0));
		// The defaults of 10 and 22 o'clock select positions 4 and 16.
		mStartSpinner.setSelection(SettingsRecord.getIntValue("water_reminder_start", 10) - 6);
		mEndSpinner.setSelection(SettingsRecord.getIntValue("water_reminder_end", 22) - 6);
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
		if(saveSettings()) {
			getOwner().popFragment();
		}
	}

	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "SettingsWater");
	}
	
}
