/*
 * Last wizard page: picks which reminders to enable, stores the choice as two boolean settings and
 * asks ReminderHelper to update reminders on every selection. Next ends the wizard through the
 * listener's onFinish instead of moving to another page.
 */
package ru.ellenor.caloriecounter.start;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.NotificationSelectAdapter;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.reminder.ReminderHelper;

public class StartMwFragmentPage7 extends StartMwFragmentPage
{
    public StartMwFragmentPage7(MainActivity owner)
    {
        super(owner);
    }

    public View onCreateView()
    {
        View rootView = super.onCreateView();
        
        mText7.setTextColor(Color.BLACK);
        
        mButtonPrev.setVisibility(View.VISIBLE);
        mButtonNext.setVisibility(View.VISIBLE);

        mEdit.setVisibility(View.INVISIBLE);
        
        mSpinner.setVisibility(View.VISIBLE);
        mSpinner.setAdapter(new NotificationSelectAdapter());
        mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
		        saveSettings(position);	        	
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected the position is normally -1, which saveSettings treats
				// like position 2, clearing both flags.
				saveSettings(parent.getSelectedItemPosition());
				
				updateData();
			}
		});
                
        return rootView;
    }
    
    protected void saveSettings(int position)
    {
		boolean food = false;
		boolean daily = false;

		// Position 0 enables both reminders, 1 enables only daily, and any other position, 2
		// included, leaves both off.
		switch (position) {
		case 0: // Food and daily
			food = true;
			daily = true;
			break;
		case 1: // Daily only
			daily = true;
			break;
		}
		
		SettingsRecord.setBoolValue("notify_food", food);
		SettingsRecord.setBoolValue("notify_daily", daily);						
		// Reminders are updated only after both flags are written.
		ReminderHelper.instance().updateReminders(getOwner());
    }
    
    @Override
    protected void updateDataImpl()
    {
    	int item = 1;
    	boolean food = SettingsRecord.getBoolValue("notify_food", true);
    	boolean daily = SettingsRecord.getBoolValue("notify_daily", true);
    	// This is the reverse mapping: food on picks 0 whatever daily is, daily alone picks 1, and
    	// neither picks 2. With no stored flags both default to true, so 0 is shown.
    	if (food) // true, any
    		item = 0;
    	else if (daily) // false, true
    		item = 1;
    	else // false, false
    		item = 2;
    	mSpinner.setSelection(item);
    }
    
    @Override
    protected void onBack()
    {
        mListener.onPage(6);
    }

    @Override
    protected void onNext()
    {
        mListener.onFinish();
    }
}
