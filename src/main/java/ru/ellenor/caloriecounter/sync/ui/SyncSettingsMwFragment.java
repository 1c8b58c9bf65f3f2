/*
 * Shows a form for the sync account, fills it from stored settings, and on save either turns sync
 * off, re-enables it unchanged, or sends an account update to the server before storing the new
 * values. updateDataImpl loads the fields from SettingsRecord and seeds mCurSync and
 * mCurSubscribed, which the checkbox listeners then keep current; saveSettings reads them when the
 * save or back button is pressed. The password reminder and the account update run in AsyncTask
 * background threads behind a modal spinner. Each task passes its error to onPostExecute on the UI
 * thread through the shared mSyncError field. onCreateView must run before updateDataImpl, which
 * uses the views it looks up.
 */
package ru.ellenor.caloriecounter.sync.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.utils.NotifyDialog;

public class SyncSettingsMwFragment extends BaseMwFragment {

	private View mView;
	private CheckBox mSync;
	/**
	 * Tracks the sync checkbox; seeded from the stored "synchronization" value and updated by the
	 * checkbox listener, then read by saveSettings.
	 */
	private boolean mCurSync;
	private EditText mUsername;
	private EditText mOldPassword;
	private EditText mNewPassword;
	private EditText mRetypePassword;
	private EditText mFirstName;
	private EditText mLastName;
	private EditText mPhone;
	private CheckBox mSubscribed;
	/**
	 * Tracks the subscribe checkbox the same way, compared against the stored "subscribed" value
	 * when saving.
	 */
	private boolean mCurSubscribed;
	/**
	 * Replaced by a new dialog on each showSpinner call and dismissed in the matching task's
	 * onPostExecute.
	 */
	private ProgressDialog mSpinner;
	/**
	 * Written on the background thread and read in onPostExecute; null means the call succeeded,
	 * otherwise it holds the exception message shown to the user.
	 */
	private String mSyncError;

	public SyncSettingsMwFragment(MainActivity owner) {
		super(owner);
	}

	@Override
	public View onCreateView() {
		mView = View.inflate(getOwner(), R.layout.sync_settings_mw_fragment, null);

		mSync = (CheckBox) mView.findViewById(R.id.sync);
		mSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mCurSync = isChecked;

			}
		});
		mUsername = (EditText) mView.findViewById(R.id.username);
		mOldPassword = (EditText) mView.findViewById(R.id.old_password);
		mNewPassword = (EditText) mView.findViewById(R.id.new_password);
		mRetypePassword = (EditText) mView.findViewById(R.id.retype_password);
		mFirstName = (EditText) mView.findViewById(R.id.first_name);
		mLastName = (EditText) mView.findViewById(R.id.last_name);
		mPhone = (EditText) mView.findViewById(R.id.phone);

		mSubscribed = (CheckBox) mView.findViewById(R.id.subscribe);
		mSubscribed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mCurSubscribed = isChecked;

			}
		});

		Button okButton = (Button) mView.findViewById(R.id.button_save);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveSettings();

			}

		});

		View changePassword = mView.findViewById(R.id.change_password);
		changePassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Expands or collapses the password fields on each tap.
				View passwordData = mView.findViewById(R.id.passwordData);
				if (passwordData.getVisibility() == View.VISIBLE)
					passwordData.setVisibility(View.GONE);
				else
					passwordData.setVisibility(View.VISIBLE);

			}
		});

		View changeAccount = mView.findViewById(R.id.change_account);
		changeAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes this screen first, then opens the login fragment.
				getOwner().popFragment();
				SyncSettingsMwFragment.this.getOwner().showFragment(
						LoginMwFragment.class);

			}
		});

		View forgotPassword = mView.findViewById(R.id.forgot_password);
		forgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String username = mUsername.getText().toString().trim();

				// Validate input data
				int email = username.indexOf("@");
				// Needs at least one character before '@' and at least two after it: "a@bc" gives
				// index 1, 1 < 4 - 2, so it passes; "a@b" gives 1 >= 1 and fails; "@x.com" fails
				// on index 0.
				if (email <= 0 || email >= username.length() - 2) {
					NotifyDialog dialog = new NotifyDialog(getOwner());
					dialog.setText(getOwner().getString(
							R.string.invalid_email));
					dialog.show();
					return;
				}

				// The spinner cannot be cancelled, so the screen is blocked until onPostExecute
				// dismisses it.
				showSpinner();

				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						mSyncError = null;
						try {
							SyncEngine.getInstance().sendPassword(username);
						} catch (Exception e) {
							mSyncError = e.getMessage();
						}
						return null;
					}

					protected void onPostExecute(Void result) {

						// Runs on the UI thread, so dialogs can be shown here.
						mSpinner.dismiss();

						if (mSyncError != null) {
							NotifyDialog dialog = new NotifyDialog(getOwner());
							dialog.setText(mSyncError);
							dialog.show();
						} else {
							NotifyDialog dialog = new NotifyDialog(getOwner());
							dialog.setText(getOwner().getString(
									R.string.password_sent));
							dialog.show();
						}

					};

				}.execute();

			}

		});

		return mView;
	}

	private void showSpinner() {
		mSpinner = new ProgressDialog(getOwner());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getOwner().getString(R.string.loading));
		mSpinner.setCancelable(false);
		mSpinner.setCanceledOnTouchOutside(false);
		mSpinner.show();

	}

	/**
	 * Reached from both the save button and the back button, so leaving the screen with sync on
	 * always goes through validation.
	 */
	protected void saveSettings() {
		final String username = mUsername.getText().toString().trim();
		final String oldPassword = mOldPassword.getText().toString();
		final String newPassword = mNewPassword.getText().toString();
		String retypePassword = mRetypePassword.getText().toString();
		final String firstName = mFirstName.getText().toString().trim();
		final String lastName = mLastName.getText().toString().trim();
		final String phone = mPhone.getText().toString().trim();

		// With sync unchecked, validation is skipped entirely, and sync is switched off before the
		// screen closes.
		if (!mCurSync) {
			SettingsRecord.setIntValue("synchronization", 0);
			SyncEngine.getInstance().setSyncState(false);
			getOwner().popFragment();
			return;
		}

		// Validate input data
		String errorMessage = null;

		// Each failing check overwrites errorMessage, so only the last failing one is shown: a bad
		// email together with mismatched passwords reports the mismatch.
		int email = username.indexOf("@");
		if (email <= 0 || email >= username.length() - 2)
			errorMessage = getOwner().getString(R.string.invalid_email);

		if (newPassword.length() == 0)
			errorMessage = getOwner().getString(R.string.enter_password);

		if (!newPassword.equals(retypePassword))
			errorMessage = getOwner().getString(R.string.passwords_mismatch);

		// Passes if the new password equals the stored one or the old-password field does: stored
		// "abc", new "xyz" and old "" fails, while old "abc" passes.
		if (!newPassword.equals(SettingsRecord.getValue("sync_password", ""))
				&& !oldPassword.equals(SettingsRecord.getValue("sync_password",
						"")))
			errorMessage = getOwner().getString(R.string.error_password_invalid);

		if (errorMessage != null) {
			NotifyDialog dialog = new NotifyDialog(getOwner());
			dialog.setText(errorMessage);
			dialog.show();

			return;
		}

		// Detect if any setting is changed
		if (newPassword.equals(SettingsRecord.getValue("sync_password", ""))
				&& firstName.equals(SettingsRecord.getValue("sync_firstname", ""))
				&& lastName.equals(SettingsRecord.getValue("sync_lastname", ""))
				&& phone.equals(SettingsRecord.getValue("sync_phone", ""))
				&& mCurSubscribed == (SettingsRecord.getIntValue("subscribed", 0) == 1)) {
			SettingsRecord.setIntValue("synchronization", 1);

			getOwner().popFragment();

			SyncEngine.getInstance().setSyncState(true);
			SyncEngine.getInstance().requestSyncAll(true);

			return;
		}

		// Stays null when the password is unchanged, so the update does not carry it and the
		// stored password is kept.
		String newPwd = null;
		if (!newPassword.equals(SettingsRecord.getValue("sync_password", "")))
			newPwd = newPassword;

		sendUpdate(username, null, newPwd, firstName, lastName, phone,
				mCurSubscribed);
	}

	/**
	 * Sends the update in the background; on failure it shows the message and keeps the screen
	 * open for another try, and on success it stores the values, closes the screen and starts a
	 * full sync.
	 */
	private void sendUpdate(final String username, final String oldPassword,
			final String newPassword, final String firstName,
			final String lastName, final String phone, final boolean subscribed) {
		showSpinner();

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... args) {
				mSyncError = null;

				try {
					SyncEngine.getInstance().doUpdate(username, oldPassword,
							newPassword, username, firstName, lastName, phone,
							subscribed);
				} catch (Exception e) {
					mSyncError = e.getMessage();
				}

				return null;
			}

			protected void onPostExecute(Void result) {
				mSpinner.dismiss();

				if (mSyncError != null) {
					NotifyDialog dialog = new NotifyDialog(getOwner());
					dialog.setText(mSyncError);
					dialog.show();
				} else {
					// Settings are written only after the server call returned without error, so a
					// failed update leaves the stored values untouched.
					SettingsRecord.setIntValue("synchronization", 1);
					SettingsRecord.setValue("sync_username", username);
					// A null password means it was not changed, so the stored one is not
					// overwritten.
					if (newPassword != null)
						SettingsRecord.setValue("sync_password", newPassword);
					SettingsRecord.setValue("sync_firstname", firstName);
					SettingsRecord.setValue("sync_lastname", lastName);
					SettingsRecord.setValue("sync_phone", phone);
					SettingsRecord.setIntValue("subscribed", subscribed ? 1 : 0);

					NotifyDialog dialog = new NotifyDialog(getOwner());
					dialog.setText(getOwner()
							.getString(R.string.update_successful));
					dialog.show();

					getOwner().popFragment();

					SyncEngine.getInstance().setSyncState(true);
					SyncEngine.getInstance().requestSyncAll(true);
				}
			}

		}.execute();
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.synchronization);
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	/**
	 * Back runs the same save path; a validation error keeps the screen open instead of leaving
	 * it.
	 */
	@Override
	public void onLeftButtonClick() {
		saveSettings();
	}

	@Override
	protected void updateDataImpl() {
		ImageView faceImage = (ImageView) mView.findViewById(R.id.image_icon);
		Level.updateFaceImage(getOwner(), faceImage);

		// Sets the tracked flag directly because setChecked may not fire the listener when the
		// state does not change.
		mCurSync = SettingsRecord.getIntValue("synchronization", 0) == 1;
		mSync.setChecked(mCurSync);

		mUsername.setText(SettingsRecord.getValue("sync_username", ""));
		mOldPassword.setText("");
		// Both password fields are prefilled with the stored password, so left untouched they
		// match and pass the checks in saveSettings; the old-password field is cleared.
		mNewPassword.setText(SettingsRecord.getValue("sync_password", ""));
		mRetypePassword.setText(SettingsRecord.getValue("sync_password", ""));
		mFirstName.setText(SettingsRecord.getValue("sync_firstname", ""));
		mLastName.setText(SettingsRecord.getValue("sync_lastname", ""));
		mPhone.setText(SettingsRecord.getValue("sync_phone", ""));

		mCurSubscribed = SettingsRecord.getIntValue("subscribed", 0) == 1;
		mSubscribed.setChecked(mCurSubscribed);
	}

}
