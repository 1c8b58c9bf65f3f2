/*
 * Seventh wizard page: edits the target weight, which page 4 may have preset. On a valid entry it
 * always writes the value to the shared user, scaled by 1000, before moving on in either
 * direction.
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

public class StartMwFragmentPage6 extends StartMwFragmentPage
{
    public StartMwFragmentPage6(MainActivity owner)
    {
        super(owner);
    }
    
    public View onCreateView()
    {
        View rootView = super.onCreateView();
        
        mText6.setTextColor(Color.BLACK);
        
        mButtonPrev.setVisibility(View.VISIBLE);
        mButtonNext.setVisibility(View.VISIBLE);
        
        mSpinner.setVisibility(View.INVISIBLE);
        
        mEdit.setVisibility(View.VISIBLE);
        mEdit.setText(String.valueOf((int) Convertor.KgToWeight(mUser.getTargetWeight() / 1000.0f)));
                
        return rootView;
    }
    
    @Override
    protected void updateDataImpl()
    {  
        // Shows the converted target truncated to a whole number, while onActivate shows one
        // decimal.
        mEdit.setText("" + (int) Convertor.KgToWeight(mUser.getTargetWeight() / 1000.0f));
    }
    
    @Override
    protected void onActivate()
    {
    	// onPage calls this each time the page is chosen, before showing it, so the field reflects
    	// a target reset on page 4. For example, a converted value of 74.5 shows as 74.5 here but
    	// as 74 in updateDataImpl.
    	mEdit.setText(String.format(Locale.US, "%.01f", Convertor.KgToWeight((float)mUser.getTargetWeight() / 1000.0f)));
    }
    
    protected boolean checkData()
    {    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(getOwner());
    	
    	boolean error = false;
    	float weight = 0;
    	
    	try
    	{
    		String string = mEdit.getText().toString();    		
    		weight = Float.parseFloat(string);
    	} catch (NumberFormatException e)
    	{
    		error = true;
    	}
    	
    	// Uses the same range of 30 to 1000 as the current weight, checked in the displayed unit.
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

    	// Unlike page 4, there is no unchanged check, so passing through this page rewrites the
    	// target from the displayed value.
    	mUser.setTargetWeight((int)Convertor.WeightToKg(weight * 1000.0f));

    	return true;
    }
    
    @Override
    protected void onBack()
    {
    	if (checkData()) mListener.onPage(5);
    }

    @Override
    protected void onNext()
    {
    	if (checkData()) mListener.onPage(7);
    }
}
