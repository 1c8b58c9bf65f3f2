/*
 * Third wizard page: edits the age as text and lets the user leave, in either direction, only
 * after checkData parses it, accepts it and writes it to the shared user.
 */
package ru.ellenor.caloriecounter.start;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;

public class StartMwFragmentPage2 extends StartMwFragmentPage
{
    public StartMwFragmentPage2(MainActivity owner)
    {
        super(owner);
    }
    
    public View onCreateView()
    {
        View rootView = super.onCreateView();
        
        mText2.setTextColor(Color.BLACK);
        
        mButtonPrev.setVisibility(View.VISIBLE);
        mButtonNext.setVisibility(View.VISIBLE);
        
        mSpinner.setVisibility(View.INVISIBLE);
        
        mEdit.setVisibility(View.VISIBLE);
        mEdit.setText("" + mUser.getAge());
                
        return rootView;
    }    
    
    @Override
    protected void updateDataImpl()
    {        
        mEdit.setText(String.valueOf(mUser.getAge()));
    }
    
    /**
     * Rejects anything that is not an integer from 7 to 100 inclusive, so 6 or 101 fail while 7
     * and 100 pass. On failure it shows an OK dialog and leaves the user's age unchanged.
     */
    protected boolean checkData()
    {    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(getOwner());
    	
    	boolean error = false;
    	// Starting at 0 means a failed parse also fails the range test.
    	int age = 0;
    	try
    	{
        	age = Integer.parseInt(mEdit.getText().toString());
    	} catch (NumberFormatException e)
    	{
    		error = true;
    	}
    	    	    	
    	if (age < 7 || age > 100) {
    		error = true;
    	}

    	if (error) {
    		dialog.setTitle(getOwner().getString(R.string.error));
			dialog.setMessage(getOwner().getString(R.string.age_interval));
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

    	mUser.setAge(age);
    	return true;
    }    

    @Override
    protected void onBack()
    {
    	// Prev validates too, so an invalid entry blocks going back as well as going forward.
    	if (checkData()) mListener.onPage(1);
    }

    @Override
    protected void onNext()
    {
    	if (checkData()) mListener.onPage(3);
    }
}
