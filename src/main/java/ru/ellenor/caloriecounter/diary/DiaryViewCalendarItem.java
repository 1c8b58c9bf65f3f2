/*
 * A calendar cell whose single text view shows a day number, a name, or nothing. inflate casts the
 * layout's root, so that root must be this class.
 */
package ru.ellenor.caloriecounter.diary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;

public class DiaryViewCalendarItem extends LinearLayout {

	public static DiaryViewCalendarItem inflate(Context c) {
		return (DiaryViewCalendarItem)inflate(c, R.layout.diary_view_calendaritem, null);
	}

	public DiaryViewCalendarItem(Context context) {
		super(context);
	}

	public DiaryViewCalendarItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private TextView mNum;
	
	@Override
	protected void onFinishInflate() {
		// Binds mNum after inflation, so the setters work only on inflated instances.
		mNum = (TextView)findViewById(R.id.text_num);
	}
	
	public void setNum(int value) {
		// Shows the number as decimal text, e.g. 7 shows "7".
		mNum.setText("" + value);
	}

	public void setName(String name) {
		mNum.setText(name);
	}

	public void setNull() {
		mNum.setText("");
	}
}
