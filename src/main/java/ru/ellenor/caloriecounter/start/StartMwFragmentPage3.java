/*
 * Fourth wizard page: edits the height either as one centimetre field or as feet and inches
 * fields, chosen from the stored units setting each time updateDataImpl runs. checkData turns the
 * input into centimetres and checks the range. It writes to the shared user only when the value
 * differs from what was shown, and both Prev and Next need valid input.
 */
package ru.ellenor.caloriecounter.start;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Units;
import ru.ellenor.caloriecounter.utils.Convertor;

public class StartMwFragmentPage3 extends StartMwFragmentPage
{
    public StartMwFragmentPage3(MainActivity owner)
    {
        super(owner);
    }
    
    /**
     * Set in updateDataImpl; checkData uses it to pick which fields to parse, so updateDataImpl
     * must run first.
     */
    int mUnits;
    
    public View onCreateView()
    {
        View rootView = super.onCreateView();
        
        mText3.setTextColor(Color.BLACK);
        
        mButtonPrev.setVisibility(View.VISIBLE);
        mButtonNext.setVisibility(View.VISIBLE);
        
        mSpinner.setVisibility(View.INVISIBLE);                        
        
        return rootView;
    }    
    
    /**
     * The stored height as shown; in the imperial branch after a cm to ft/in to cm round
     * trip.
     */
    int mOldHeight; // Old height for use in checkData method
    
    @Override
    protected void updateDataImpl()
    {    	    	
    	// A missing units setting is treated as metric on this page.
    	mUnits = SettingsRecord.getIntValue("units", Units.METRIC);
    	if (mUnits == Units.METRIC) { // По умолчанию метрика
    		mEdit.setVisibility(View.VISIBLE);
    		mEditFeetView.setVisibility(View.GONE);
    		mEdit.setText(String.valueOf(mUser.getHeight()));
    		mOldHeight = mUser.getHeight();
        } else {
    		mEdit.setVisibility(View.GONE);
    		mEditFeetView.setVisibility(View.VISIBLE);
    		Convertor.NMHeight h = Convertor.CmToFt(mUser.getHeight());
    		mEditFeet.setText("" + h.ft);
    		mEditInch.setText("" + h.in);    		
    		// Converting the shown feet and inches back gives the height that an unedited form
    		// would produce, so checkData can tell an unchanged entry from a new one.
    		mOldHeight = (int)Convertor.FtToCm(h.ft, h.in);
    	}
    }
    
    protected boolean checkData()
    {    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(getOwner());
    	
    	boolean error = false;
    	int height = 0;
    	    	
    	try
    	{
    		if (mUnits == Units.METRIC) {
    			height = Integer.parseInt(mEdit.getText().toString());
    		} else {
    			int ft = Integer.parseInt(mEditFeet.getText().toString());
    			int in = 0;
    			// An empty or non-numeric inches field counts as 0 inches, while a bad feet field
    			// fails the whole check.
    			try {    				
    				in = Integer.parseInt(mEditInch.getText().toString());
    			} catch (NumberFormatException e) {
    				// ignore exception
    			}    		
    			height = (int) Convertor.FtToCm(ft, in);    			
    		}
    	} catch (NumberFormatException e)
    	{
    		error = true;
    	}
    	    	    	
    	// The range is checked in centimetres for both unit modes: 30 to 300 inclusive.
    	if (height < 30 || height > 300) {
    		error = true;
    	}
    	
    	if (error) {
    		dialog.setTitle(getOwner().getString(R.string.error));
			dialog.setMessage(getOwner().getString(R.string.height_interval));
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
    	
    	// Skipping equal values keeps the stored height from being replaced by its rounded
    	// feet-and-inches round trip when the user did not edit it.
    	if (mOldHeight != height) { // only if its different
    		mUser.setHeight(height);
    	}
    	
    	return true;
    }    

    @Override
    protected void onBack()
    {
    	if (checkData()) mListener.onPage(2);
    }

    @Override
    protected void onNext()
    {
    	if (checkData()) mListener.onPage(4);
    }
}
