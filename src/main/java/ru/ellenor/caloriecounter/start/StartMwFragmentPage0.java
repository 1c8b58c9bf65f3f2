/*
 * First wizard page: picks the measurement units with a spinner and writes each choice straight to
 * the units setting rather than to the shared user. Only Next is shown, and it moves to page 1
 * without any check.
 */
package ru.ellenor.caloriecounter.start;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.UnitsSelectAdapter;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Units;

public class StartMwFragmentPage0 extends StartMwFragmentPage
{
    public StartMwFragmentPage0(MainActivity owner)
    {
        super(owner);
    }

    public View onCreateView()
    {
        View rootView = super.onCreateView();

        mText0.setTextColor(Color.BLACK);

        mButtonPrev.setVisibility(View.INVISIBLE);
        mButtonNext.setVisibility(View.VISIBLE);

        mSpinner.setVisibility(View.VISIBLE);
        mSpinner.setAdapter(new UnitsSelectAdapter());
        mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
	            // The adapter item, not its position, is stored as the units value.
	            Integer item = (Integer)parent.getItemAtPosition(position);
	            SettingsRecord.setIntValue("units", item);				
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
        // With no stored units the default comes from Logic.isMetricUnits. The stored value is
        // then used directly as the spinner position, so adapter positions must match the Units
        // constants.
        int defaultUnits = (Logic.getInstance().isMetricUnits(getOwner()))? Units.METRIC : Units.POUNDS_FEETS;
        int units = SettingsRecord.getIntValue("units", defaultUnits);
        mSpinner.setSelection(units);
    }

    @Override
    protected void onNext()
    {
        mListener.onPage(1);
    }

    @Override
    protected void onBack()
    {

    }
}
