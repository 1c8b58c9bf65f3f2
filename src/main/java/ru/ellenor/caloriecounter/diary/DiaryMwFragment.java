/*
 * Scrollable diary of days running from 60 days before the user record's timestamp to 60 days
 * after today, with the newest day first. updateDataImpl passes that range to FeedAdapter, which
 * builds each row's date by counting back from the end date. Tapping a row opens
 * DiaryMwFragmentDay for that date, and the Today button scrolls to today's row. The radio group
 * switches mCommonView, which every row reads when it is rendered.
 */
package ru.ellenor.caloriecounter.diary;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.utils.CalendarUtils;
import ru.ellenor.caloriecounter.utils.Utils;

/** 
 *  Фрагмент - дневник
 */ 
public class DiaryMwFragment extends BaseMwFragment {
	
	public DiaryMwFragment(MainActivity owner) {
		super(owner);
	}

	private final int DAYS_BEFORE = 60;
	/**
	 * Because rows count back from today plus DAYS_AFTER, position DAYS_AFTER (equal to
	 * DAYS_BEFORE here) is today's row, which is the position the Today button and the first
	 * update scroll to.
	 */
	private final int DAYS_AFTER = 60;
	
	private ListView mCommonList;
	private boolean mCommonView = true;

	
	@Override
	public View onCreateView() {
		View view = View.inflate(getOwner(), R.layout.diary_mw_fragment, null);
		
		mCommonList = (ListView) view.findViewById(R.id.list);
		mCommonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				Object obj = mCommonListAdapter.getItem(position);
				
				if (Calendar.class.isAssignableFrom(obj.getClass())) {
					// The instance returned by showFragment is cast and given the tapped date
					// after it is shown.
					DiaryMwFragmentDay day = (DiaryMwFragmentDay)getOwner().showFragment(DiaryMwFragmentDay.class);
					day.setDate((Calendar)obj);
				}
			}
			
		});

		mCommonList.setAdapter(mCommonListAdapter);

		Button today = (Button) view.findViewById(R.id.today);
		today.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCommonList.setSelection(DAYS_BEFORE);

			}
		});

		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The flag is true only when the common option is checked; notifyDataSetChanged
				// redraws the visible rows in the new mode without changing the date range.
				mCommonView = checkedId == R.id.common;
				mCommonListAdapter.notifyDataSetChanged();

			}
		});

		return view;
	}
	
	/**
	 * The adapter is created with the fragment, so it already exists when onCreateView attaches it
	 * to the list.
	 */
	private FeedAdapter mCommonListAdapter = new FeedAdapter();

	/**
	 * This flag makes the scroll to today happen only on the first update, so later refreshes keep
	 * the user's scroll position.
	 */
	private boolean mUpdated;

	@Override
	protected void updateDataImpl() {
		UserRecord userRecord = UserRecord.getUserRecord();
		// Without a user record the adapter keeps null dates and getCount returns 0, so the list
		// stays empty.
		if (userRecord != null) {
			Calendar before = Calendar.getInstance();
			before.setTime(userRecord.getTimestamp());
			before.add(Calendar.DAY_OF_MONTH, -DAYS_BEFORE);

			Calendar after = Calendar.getInstance();
			after.add(Calendar.DAY_OF_MONTH, DAYS_AFTER);

			mCommonListAdapter.setDate(before, after);
			
			if (! mUpdated) {
				mCommonList.setSelection(DAYS_BEFORE);
				mUpdated = true;
			}
		}
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.diary_caption_diary);
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}
	
	private class FeedAdapter extends BaseAdapter {

		private Calendar mStartDate;
		private Calendar mEndDate;
		private SimpleDateFormat mDayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
		private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());

		public void setDate(Calendar startDate, Calendar endDate) {
			mStartDate = startDate;
			mEndDate = endDate;
			
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (mStartDate != null && mEndDate != null) {
				// Adding one counts inclusively, so both end days become rows.
				return CalendarUtils.daysBeetwen(mStartDate, mEndDate) + 1;
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			// The end date is cloned so that subDays does not shift the stored end date. Position
			// 0 is the end date itself, and position n is n days earlier.
			Calendar clone = (Calendar) mEndDate.clone();
			CalendarUtils.subDays(clone, position);
			return clone;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DiaryViewFeedItem v;
			// Recycled rows are reused by casting, which relies on every row coming from
			// diary_view_feeditem.
			if (convertView != null) {
				v = (DiaryViewFeedItem)convertView;
			} else {
				v = (DiaryViewFeedItem)DiaryViewFeedItem.inflate(parent.getContext(), R.layout.diary_view_feeditem, null);
			}
			
			v.initByDate((Calendar)getItem(position), mCommonView);
			
			return v;
		}

	}

	@Override
	public void onOpen() {
		// Opening the screen reports it to tracking under the name Diary.
		Utils.trackScreen(getOwner(), "Diary");
	}
	

}
