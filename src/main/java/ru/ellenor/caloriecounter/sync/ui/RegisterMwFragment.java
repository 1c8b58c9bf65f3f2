/*
 * Registration screen for the sync account. It collects the e-mail, password, confirmation, name,
 * phone and a subscription choice, and validates them locally. It then runs
 * SyncEngine.doRegistration on a background AsyncTask behind a modal spinner. mSyncError carries
 * any failure message to onPostExecute. On success the form values are saved to settings,
 * synchronization is switched on, the screen closes and a full sync is requested. Skip and
 * "already registered" lead out of the screen the same way as on the login screen.
 */
package ru.ellenor.caloriecounter.sync.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.utils.NotifyDialog;

public class RegisterMwFragment extends BaseMwFragment {

    private EditText mUsername;
    private EditText mPassword;
    private EditText mRetypePassword;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mPhone;
    private CheckBox mSubscribed;
    /**
     * Root view inflated in onCreateView. updateDataImpl looks up the face image in it, so
     * onCreateView must run first.
     */
    private View mView;
    private ProgressDialog mSpinner;
    /**
     * Written in doInBackground and read in onPostExecute. It is also cleared on each data update.
     */
    private String mSyncError;

    public RegisterMwFragment(MainActivity owner) {
        super(owner);
    }

    @Override
    public View onCreateView() {
        mView = View.inflate(getOwner(), R.layout.register_mw_fragment, null);

        mUsername = (EditText)mView.findViewById(R.id.username);
        mPassword = (EditText)mView.findViewById(R.id.password);
        mRetypePassword = (EditText)mView.findViewById(R.id.retype_password);
        mFirstName = (EditText)mView.findViewById(R.id.first_name);
        mLastName = (EditText)mView.findViewById(R.id.last_name);
        mPhone = (EditText)mView.findViewById(R.id.phone);
        mSubscribed = (CheckBox)mView.findViewById(R.id.subscribe);

        Button  skip = (Button)mView.findViewById(R.id.button_skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping stores synchronization = 0 and closes the screen without registering.
                SettingsRecord.setIntValue("synchronization", 0);
                getOwner().popFragment();
            }
        });
        Button  register = (Button)mView.findViewById(R.id.button_register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRegister();
            }
        });

        View  login = mView.findViewById(R.id.already_registered);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this screen first, so the login screen replaces it rather than stacking on
                // it.
                getOwner().popFragment();
                getOwner().showFragment(LoginMwFragment.class);
            }
        });

        return mView;
    }

    /**
     * Runs three checks in order. Each later failure overwrites the message of an earlier one, so
     * only the last failing check is reported; an invalid e-mail together with a password mismatch
     * shows the mismatch message.
     */
    protected void doRegister() {
        final String  username = mUsername.getText().toString().trim();
        final String  password = mPassword.getText().toString();
        final String  retype = mRetypePassword.getText().toString();
        final String  firstName = mFirstName.getText().toString().trim();
        final String  lastName = mLastName.getText().toString().trim();
        final String  phone = mPhone.getText().toString().trim();
        final boolean subscribed = mSubscribed.isChecked();

        String    error = null;

        if ((username.indexOf("@") <= 0) ||
            (username.indexOf("@") >= username.length() - 2)) {
            error = getOwner().getString(R.string.invalid_email);
        }

        // An empty password with an empty confirmation passes the mismatch check, so this message
        // is the one shown.
        if (password.length() == 0) {
            error = getOwner().getString(R.string.enter_password);
        }

        if (!password.equals(retype)) {
            error = getOwner().getString(R.string.passwords_mismatch);
        }

        if (error != null) {
            NotifyDialog notifyDialog = new NotifyDialog(getOwner());
            notifyDialog.setText(error);
            notifyDialog.show();
            return;
        }

        // Same modal, non-cancelable spinner that the login screen builds with its showSpinner
        // helper.
        mSpinner = new ProgressDialog(getOwner());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getOwner().getString(R.string.loading));
        mSpinner.setCancelable(false);
        mSpinner.setCanceledOnTouchOutside(false);
        mSpinner.show();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                mSyncError = null;
                try {
                    // The trimmed username is passed in two argument positions. The password and
                    // confirmation are not trimmed.
                    SyncEngine.getInstance().doRegistration(getOwner(), username, password,
                            username, firstName, lastName, phone, subscribed);
                }
                catch (Exception ex) {
                    mSyncError = ex.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mSpinner.dismiss();
                if (mSyncError != null) {
                    NotifyDialog notifyDialog = new NotifyDialog(getOwner());
                    notifyDialog.setText(mSyncError);
                    notifyDialog.show();
                    return;
                }
                // Settings are written only after registration returns without an exception. A
                // failure leaves the stored account data unchanged.
                SettingsRecord.setIntValue("synchronization", 1);

                SettingsRecord.setValue("sync_username", username);
                SettingsRecord.setValue("sync_password", password);
                SettingsRecord.setValue("sync_firstname", firstName);
                SettingsRecord.setValue("sync_lastname", lastName);
                SettingsRecord.setValue("sync_phone", phone);
                // Stored as 1 or 0 from the checkbox state captured at submit time.
                SettingsRecord.setIntValue("subscribed", subscribed ? 1 : 0);

                NotifyDialog notifyDialog = new NotifyDialog(getOwner());
                notifyDialog.setText(getOwner().getString(R.string.registration_successful));
                notifyDialog.show();
                getOwner().popFragment();

                // Sync is enabled and a full sync requested only after the credentials above are
                // saved.
                SyncEngine.getInstance().setSyncState(true);
                SyncEngine.getInstance().requestSyncAll(true);
            }
        }.execute();
    }

    @Override
    public String getCaption() {
        return getOwner().getString(R.string.button_register);
    }

    @Override
    protected void updateDataImpl() {
        mSyncError = null;
        ImageView mImageIcon = (ImageView)mView.findViewById(R.id.image_icon);
        Level.updateFaceImage(getOwner(), mImageIcon);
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
