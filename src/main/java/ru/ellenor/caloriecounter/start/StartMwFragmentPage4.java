/*
 * Fifth wizard page: edits the current weight as text with one decimal, in the unit that
 * Convertor.KgToWeight produces. On a valid change, checkData writes the weight back scaled by
 * 1000. It also resets the target weight to 5 below it, which page 6 then shows and may override.
 */
package ru.ellenor.caloriecounter.start;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

import java.util.Locale;

import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.utils.Convertor;

public class StartMwFragmentPage4 extends StartMwFragmentPage
{
    public StartMwFragmentPage4(MainActivity owner)
    {
        super(owner);
    }
        
    public View onCreateView()
    {
        View rootView = super.onCreateView();
        
        mText4.setTextColor(Color.BLACK);
        
        mButtonPrev.setVisibility(View.VISIBLE);
        mButtonNext.setVisibility(View.VISIBLE);
        
        mSpinner.setVisibility(View.INVISIBLE);
                
        mEdit.setVisibility(View.VISIBLE);
        mEdit.setText(String.format(Locale.US, "%.01f", Convertor.KgToWeight((float)mUser.getWeight() / 1000.0f)));
                
        return rootView;
    }    
    
    float mOldWeight; // uses in checkData method
    
    @Override
    protected void updateDataImpl()
    {   
    	// Formatting to one decimal and parsing back makes mOldWeight equal to what
    	// Float.parseFloat returns for the untouched field text, so an unedited entry compares
    	// equal.
    	mOldWeight = Float.parseFloat(String.format(Locale.US, "%.01f", Convertor.KgToWeight((float)mUser.getWeight() / 1000.0f)));
        mEdit.setText(String.format(Locale.US, "%.01f", mOldWeight));
    }
    
    protected boolean checkData()
    {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getOwner());

		boolean error = false;
		float weight = 0;

		try {
			String string = mEdit.getText().toString();
			weight = Float.parseFloat(string);
		} catch (NumberFormatException e) {
			error = true;
		}

		// The range of 30 to 1000 applies to the displayed unit, before conversion.
		if (weight < 30 || weight > 1000) {
			error = true;
		}

		if (error) {
			dialog.setTitle(getOwner().getString(R.string.error));
			dialog.setMessage(getOwner().getString(R.string.weight_interval));
			dialog.setPositiveButton(getOwner().getString(R.string.button_ok),
					new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {							
							dialog.cancel();
						}
					});
			dialog.show();
			return false;
		}
    	
    	// Until updateDataImpl has run, mOldWeight is 0, which no accepted weight equals, so any
    	// valid entry is written.
    	if (mOldWeight != weight) { // only if its different
    		mUser.setWeight((int)Convertor.WeightToKg(weight * 1000.0f));
    		// Both values are kept scaled by 1000, so subtracting 5000 sets the target 5 below the
    		// new weight in the unit that KgToWeight takes.
    		mUser.setTargetWeight((int)Convertor.WeightToKg(weight * 1000.0f) - 5000);
    	}
    	
    	return true;
    }
    
    @Override
    protected void onBack()
    {
    	if (checkData()) mListener.onPage(3);
    }

    @Override
    protected void onNext()
    {
    	if (checkData()) mListener.onPage(5);
    }
}
