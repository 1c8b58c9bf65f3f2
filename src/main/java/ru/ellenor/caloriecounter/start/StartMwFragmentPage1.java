/*
 * Second wizard page: picks the gender with a spinner and writes the adapter item for each
 * selection into the shared user. Prev and Next move to pages 0 and 2 without validation.
 */
package ru.ellenor.caloriecounter.start;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import ru.ellenor.caloriecounter.GenderSelectAdapter;
import ru.ellenor.caloriecounter.MainActivity;

public class StartMwFragmentPage1 extends StartMwFragmentPage
{
    public StartMwFragmentPage1(MainActivity owner)
    {
        super(owner);
    }

    public View onCreateView()
    {
        View rootView = super.onCreateView();
        
        mText1.setTextColor(Color.BLACK);
        
        mButtonPrev.setVisibility(View.VISIBLE);
        mButtonNext.setVisibility(View.VISIBLE);
        
        mSpinner.setVisibility(View.VISIBLE);
        mSpinner.setAdapter(new GenderSelectAdapter());
        // Position 1 is preselected only when the view is built; updateDataImpl later replaces it
        // with the user's gender.
        mSpinner.setSelection(1);
        mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
		        Integer item = (Integer)parent.getItemAtPosition(position);		        	        
				mUser.setGender(item);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				updateData();
			}			
		});

        mEdit.setVisibility(View.INVISIBLE);
                
        return rootView;
    }
    
    @Override
    protected void updateDataImpl()
    {    	
        // The user's gender value is used directly as a spinner position, so adapter positions
        // must match the values setGender receives.
        mSpinner.setSelection(mUser.getGender());        
    }

    @Override
    protected void onBack()
    {
        mListener.onPage(0);
    }

    @Override
    protected void onNext()
    {
        mListener.onPage(2);
    }
}
