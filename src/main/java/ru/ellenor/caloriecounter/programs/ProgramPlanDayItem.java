/*
 * A reusable row with three text views (id, name, size) inflated from program_plan_day_item.
 * setData hides the id and size views when they are passed null. ProgramPlanItem fills it as a
 * meal (meal title and food list, no size) or as a training (no id, training name and duration).
 */
package ru.ellenor.caloriecounter.programs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;

public class ProgramPlanDayItem extends FrameLayout {

	/**
	 * Each call adds another inflated child; the constructors call it once each.
	 */
	public void inflate(Context context) {
		mRootLayout = View.inflate(context, R.layout.program_plan_day_item,
				null);

		mId = (TextView) mRootLayout.findViewById(R.id.text_id);
		mName = (TextView) mRootLayout.findViewById(R.id.text_name);
		mSize = (TextView) mRootLayout.findViewById(R.id.text_size);

		addView(mRootLayout);
	}

	public ProgramPlanDayItem(Context context) {
		super(context);

		inflate(context);
	}

	public ProgramPlanDayItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(context);
	}

	public ProgramPlanDayItem(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		inflate(context);
	}

	public void setData(String id, String name, String size) {
		// Visibility is reset on every call, so a recycled row does not keep an earlier state.
		if (id != null) {
			mId.setText(id);
			mId.setVisibility(View.VISIBLE);
		} else {
			mId.setVisibility(View.GONE);
		}
		
		// The name is always set, even when it is null.
		mName.setText(name);
		
		if (size != null) {
			mSize.setText(size);
			mSize.setVisibility(View.VISIBLE);
		} else {
			mSize.setVisibility(View.GONE);
		}
	}

	private View mRootLayout;

	private TextView mId;
	private TextView mName;
	private TextView mSize;
}
