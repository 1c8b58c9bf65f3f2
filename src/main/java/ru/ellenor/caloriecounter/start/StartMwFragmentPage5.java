/*
 * Sixth wizard page: picks the activity level with a spinner and writes the adapter item for each
 * selection into the shared user. Prev and Next move to pages 4 and 6 without validation.
 */
package ru.ellenor.caloriecounter.start;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import ru.ellenor.caloriecounter.LifewaySelectAdapter;
import ru.ellenor.caloriecounter.MainActivity;

public class StartMwFragmentPage5 extends StartMwFragmentPage
{
    public StartMwFragmentPage5(MainActivity owner)
    {
        super(owner);
    }

    public View onCreateView()
    {
        View rootView = super.onCreateView();
        
        mText5.setTextColor(Color.BLACK);
        
        mButtonPrev.setVisibility(View.VISIBLE);
        mButtonNext.setVisibility(View.VISIBLE);
        
        mSpinner.setVisibility(View.VISIBLE);
        mSpinner.setAdapter(new LifewaySelectAdapter());
        mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
		        Integer item = (Integer)parent.getItemAtPosition(position);	        	
				mUser.setLifeway(item);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Nothing is written to the user here; updateData is called instead.
				updateData();				
			}
		});  
        
        mEdit.setVisibility(View.INVISIBLE);
                
        return rootView;
    }
    
    @Override
    protected void updateDataImpl()
    {
        // The lifeway value is used directly as the spinner position, so adapter positions must
        // match the values setLifeway receives.
        mSpinner.setSelection(mUser.getLifeway());
    }
    
    @Override
    protected void onBack()
    {
        mListener.onPage(4);
    }

    @Override
    protected void onNext()
    {
        mListener.onPage(6);
    }
}
