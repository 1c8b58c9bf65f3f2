/*
 * Shows the stored programs as a list with one extra trailing row, plus a header naming the
 * current program and a link to cancel it. Tapping a program row opens ProgramMwFragment for that
 * program's id. Tapping the trailing row opens the contact screen. Cancelling asks for
 * confirmation, then removes planned trainings and dishes from now through the program's length,
 * stores program id 0 and refreshes. updateDataImpl rereads the current program to set the tip
 * text and the cancel link's visibility, and makes the adapter reload its headers.
 */
package ru.ellenor.caloriecounter.programs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.ContactMwFragment;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.programs.model.Program;
import ru.ellenor.caloriecounter.programs.model.ProgramHeader;
import ru.ellenor.caloriecounter.utils.ConfirmDialog;
import ru.ellenor.caloriecounter.utils.Utils;

public class ProgramsListMwFragment extends BaseMwFragment {

	private View mView;
	private ListView mList;
	/**
	 * The adapter is built in a field initializer, so its constructor's update() queries the
	 * database while this fragment is still being constructed, before any view exists.
	 */
	private ProgramsListAdapter mListAdapter = new ProgramsListAdapter();
	private TextView mCancel;
	private TextView mTextTip;

	public ProgramsListMwFragment(MainActivity owner) {
		super(owner);
	}

	@Override
	public View onCreateView() {
		mView = View.inflate(getOwner(), R.layout.programs_list_mw_fragment, null);
		
		mTextTip = (TextView) mView.findViewById(R.id.text_tip);
		
		mCancel = (TextView)mView.findViewById(R.id.text_cancel);
		mCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ConfirmDialog dialog = new ConfirmDialog(getOwner());
				dialog.setText(getOwner().getString(R.string.cancel_program_confirm));
				dialog.setOkButtonText(getOwner().getString(R.string.button_yes));
				dialog.setCancelButtonText(getOwner().getString(R.string.button_no));
				dialog.setListener(new ConfirmDialog.Listener(){
					@Override
					public void onConfirmDialogOk() {
						Program curProgram = Configuration.getInstance().getCurProgram();
						if (curProgram != null){
							Calendar start = Calendar.getInstance();
							Calendar end = Calendar.getInstance();						
							// The range runs from now to now plus the program's day count, the
							// same span startProgram fills. For example, a 28-day program clears
							// entries up to 28 days ahead.
							end.add(Calendar.DAY_OF_MONTH, curProgram.getDays().size());
							TrainingRecord.removeAutoPlanned(start, end);
							DishRecord.removePlanned(start, end);
						}
						// This runs after the removal because the range above needs the day count
						// of the program that is still current.
						Configuration.getInstance().setProgram(0);
						updateData();
					}

					@Override
					public void onConfirmDialogCancel() {
					}});
				dialog.show();
			}});
		
		mList = (ListView) mView.findViewById(R.id.list);
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Program rows report their header id and the trailing row reports -1, so any id
				// of 0 or less opens the contact screen.
				if (id > 0){
					// showFragment returns the fragment instance, and the program id is handed to
					// it after it has been shown.
					ProgramMwFragment fragment = (ProgramMwFragment) getOwner().showFragment(ProgramMwFragment.class);
					fragment.setProgram(id);
				}
				else{
					getOwner().showFragment(ContactMwFragment.class);
				}
			}
			
		});
		mList.setAdapter(mListAdapter);
		return mView;
	}

	@Override
	protected void updateDataImpl() {

		{
			ImageView image = (ImageView) mView.findViewById(R.id.image_icon);
			Level.updateFaceImage(getOwner(), image);
		}
		
		Program curProgram = Configuration.getInstance().getCurProgram();
		if (curProgram != null){
			mTextTip.setText(getOwner().getString(R.string.current_program) + " " 
				+ curProgram.getHeader().getName());
			mCancel.setVisibility(View.VISIBLE);
		}
		else{
			mTextTip.setText(R.string.no_current_program);
			mCancel.setVisibility(View.GONE);
		}
				
		mListAdapter.update();
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.programs);
	}

	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "Programs");
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}
	
	private class ProgramsListAdapter extends BaseAdapter{

		private List<ProgramHeader> mHeaders;
		
		public ProgramsListAdapter(){
			update();
		}
		
		public void update(){
			mHeaders = ProgramHeader.getHeaders(getOwner(),History.getInstance().getDatabase());
		}
		
		@Override
		public int getCount() {
			// The extra row is the trailing entry that getView draws with setRecommendView.
			return mHeaders.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The trailing row has no header behind it, so it yields null here and -1 from
			// getItemId.
			if (position < mHeaders.size()){
				return mHeaders.get(position);
			}
			else{
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			if (position < mHeaders.size()){
				return mHeaders.get(position).getId();
			}
			else{
				return -1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProgramItem view;
			if (convertView != null){
				// The cast holds because getView only ever returns ProgramItem instances. A
				// recycled row is fully reset by setProgram or setRecommendView below.
				view = (ProgramItem) convertView;
			}
			else{
				view = new ProgramItem(parent.getContext());
			}
			if (position < mHeaders.size() ){
				view.setProgram(mHeaders.get(position));
			}
			else{
				view.setRecommendView();
			}
			return view;
		}
		
	}

}
