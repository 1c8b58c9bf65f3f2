/*
 * Provides the screen where the user edits a shared Recipients object, through a free-text field
 * and a list built from address book records. The caller hands over the Recipients with
 * setRecipients once the views exist. When the address book needs a refresh, it is read on a
 * background thread behind a modal progress dialog, and the list is then rebuilt from a fresh
 * copy. The OK button writes both the raw text and the working copy back into Recipients and
 * closes the screen, so edits land in the same object the calling screen holds.
 */
package ru.ellenor.caloriecounter.social;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.utils.Utils;

public class SocialMwFragmentAddress extends BaseMwFragment {
	/**
	 * The adapter reads the outer mAddresses on every call, so it shows whatever list that field
	 * holds at the time; it is replaced after a successful load.
	 */
	private AddressListAdapter mAdapter = (new AddressListAdapter());
	private EditText mRawNumbers;
	private ListView mAddrBook;
	private ProgressDialog mSpinner;
	private boolean mError;
	/**
	 * Working copy taken from Recipients; it goes back into Recipients only in updateRecipients,
	 * when OK is pressed.
	 */
	private ArrayList<AddressBookRecord> mAddresses;
	private Recipients mRecipients;
	
	public SocialMwFragmentAddress(MainActivity owner) {
		super(owner);
	}
	
	/**
	 * Uses mAddrBook and mRawNumbers, so onCreateView must already have run.
	 */
	public void setRecipients(Recipients recipients) {
		mRecipients = recipients;
		
		mAddresses = mRecipients.getAddressesCopy();
		mAddrBook.setAdapter(mAdapter);
		if (mRecipients.needUpdate()) {
			readAddressBookAsync();
		}

		// Shows the stored raw text while any address book load is still running.
		mRawNumbers.setText(mRecipients.getRawRecipients());
	}
	
	public View onCreateView() {
		View v = View.inflate(getOwner(), R.layout.social_mw_fragment_address, null);
		mRawNumbers = (EditText) v.findViewById(R.id.raw_addresses);
		mAddrBook = (ListView) v.findViewById(R.id.address_book);
		Button btn = (Button)v.findViewById(R.id.button_ok);		
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateRecipients();
				getOwner().popFragment(); 
			}
		});
		
		return v;
	}
	
	private void updateRecipients() {
		mRecipients.setRawRecipients(mRawNumbers.getText().toString());
		mRecipients.setAddresses(mAddresses);
		// Shows the raw text in the form Recipients hands back after storing it, not the text as
		// typed.
		mRawNumbers.setText(mRecipients.getRawRecipients());
	}
	
	private void readAddressBookAsync() {
		mSpinner = new ProgressDialog(getOwner());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getOwner().getString(R.string.loading_address_book));
		// Not cancelable, so the user cannot act on the screen until onPostExecute dismisses it.
		mSpinner.setCancelable(false);
		mSpinner.setCanceledOnTouchOutside(false);
		mSpinner.show();
		
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					// Reset before each load so an earlier failure does not produce an error toast
					// now.
					mError = false;
					mRecipients.updateAddressBook(getOwner());
				} catch (Exception e) {
					// Any exception from the read becomes a long error toast in onPostExecute, and
					// the current list is kept.
					mError = true;
				}
				
				return null;
			}
			
			protected void onPostExecute(Void result) {
				// dismiss throws IllegalArgumentException if the dialog's window is no longer
				// attached, for example after the screen was closed; the exception is ignored.
				try {
					mSpinner.dismiss();	
				}
				catch(IllegalArgumentException e) {
					
				}
				
				if (mError) {
					Toast.makeText(getOwner(), getOwner().getString(R.string.loading_address_book_error), Toast.LENGTH_LONG).show();
				} else {
					// Takes a new copy and sets a new adapter, so the list redraws from the
					// refreshed records.
					mAddresses = mRecipients.getAddressesCopy();
					mAdapter = new AddressListAdapter(); 
					mAddrBook.setAdapter(mAdapter);
				}
			}
			
		};
		
		task.execute();
	}
	
	private class AddressListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as empty, so the adapter is safe before setRecipients runs.
			return mAddresses != null ? mAddresses.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mAddresses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mAddresses.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AddressListItem view;
			if (convertView != null) {
				// Only this adapter fills the list, so a recycled view is always an
				// AddressListItem.
				view = (AddressListItem) convertView;
			} else {
				view = AddressListItem.inflate(parent.getContext());
			}
			
			AddressBookRecord record = (AddressBookRecord) getItem(position);
			view.setData((AddressBookRecord) getItem(position));
			
			return view;
		}
	}

	@Override
	protected void updateDataImpl() {
		// Skipped when this runs before setRecipients has been called.
		if (mRecipients != null) {
			mRawNumbers.setText(mRecipients.getRawRecipients());
		}
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.address_title);
	}

	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "SocialAddress");
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}
}
