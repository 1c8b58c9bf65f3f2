/*
 * Builds the disclaimer view from a layout and wires three controls. The agree checkbox switches
 * both the enabled state and the visibility of Next. Next hands control back to the owning
 * MainActivity through closeDisclaimer, and Exit resets the stored runs counter to 0 before
 * finishing the activity. The caption comes from a string resource, opening the screen reports its
 * name through Utils.trackScreen, and neither toolbar button is shown.
 */
package ru.ellenor.caloriecounter.start;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.utils.Utils;

/**
 * Terms screen: Next stays hidden and disabled until the agree box is ticked. Next closes the
 * disclaimer, and Exit closes the activity.
 */
public class DisclaimerMwFragment extends BaseMwFragment
{
	private Button mNextButton;
	private Button mExitButton;
	private CheckBox mCheckBox;	
	
    // Constructor
    public DisclaimerMwFragment(MainActivity owner)
    {
        super(owner);
    }
    
    public View onCreateView()
    {        
        // Create view root
        View rootView = View.inflate(getOwner(), R.layout.disclaimer_mw_fragment, null);

        mCheckBox = (CheckBox) rootView.findViewById(R.id.agree);
        // The listener reads mNextButton only when the box changes, so looking the button up
        // further down works as long as no check change happens before that lookup.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked) {
					mNextButton.setEnabled(true);
					mNextButton.setVisibility(View.VISIBLE);					
				} else {
					mNextButton.setEnabled(false);
					mNextButton.setVisibility(View.INVISIBLE);
				}
			}
		});
        
        mNextButton = (Button) rootView.findViewById(R.id.button_next);        
        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	DisclaimerMwFragment.this.getOwner().closeDisclaimer();
            }
        });
        
        mExitButton = (Button) rootView.findViewById(R.id.button_exit);        
        mExitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	// The counter is written before finish is called, so the value is already stored
            	// when the activity closes.
            	SettingsRecord.setIntValue("runs", 0);
            	DisclaimerMwFragment.this.getOwner().finish();
            }
        });
        
        return rootView;
    }

	@Override
	public String getCaption() {
        return getOwner().getString(R.string.disclaimer);
	}

	/**
	 * Nothing to refresh, because the screen holds no model data.
	 */
	@Override
	protected void updateDataImpl() {
		
	}

	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "Disclaimer");		
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_NO;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}
	
}
