/*
 * Login screen for the sync account. It validates the e-mail and password locally, then calls
 * SyncEngine on a background AsyncTask behind a modal spinner. The background step records any
 * failure message in mSyncError, and onPostExecute reads it back on the UI thread to show either
 * the error or a success dialog. A successful login saves the credentials to settings, closes the
 * screen, enables sync and requests a full sync. The screen also offers skip, a forgot-password
 * request and a switch to registration, which is shown only when a purchase check or the country
 * allows it.
 */
package ru.ellenor.caloriecounter.sync.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.utils.NotifyDialog;

public class LoginMwFragment extends BaseMwFragment {

    /**
     * Its text is read as the e-mail address both for login and for the forgot-password request.
     */
    private EditText mUsername;
    private EditText mPassword;
    private View mView;
    /**
     * Replaced on each showSpinner call, and dismissed by whichever task started it.
     */
    private ProgressDialog mSpinner;
    /**
     * Carries an exception message from doInBackground to onPostExecute. It is reset to null at
     * the start of each background run.
     */
    private String mSyncError;

    public LoginMwFragment(MainActivity owner) {
        super(owner);
    }

    /**
     * Shows a modal, non-cancelable progress dialog, so the user cannot interact with the screen
     * until the task's onPostExecute dismisses it.
     */
    private void showSpinner() {
        mSpinner = new ProgressDialog(getOwner());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getOwner().getString(R.string.loading));
        mSpinner.setCancelable(false);
        mSpinner.setCanceledOnTouchOutside(false);
        mSpinner.show();
    }

    @Override
    public View onCreateView() {
        mView = View.inflate(getOwner(), R.layout.login_mw_fragment, null);

        mUsername = (EditText)mView.findViewById(R.id.username);
        mPassword = (EditText)mView.findViewById(R.id.password);

        Button  skip = (Button)mView.findViewById(R.id.button_skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping stores synchronization = 0 before closing the screen.
                SettingsRecord.setIntValue("synchronization", 0);
                getOwner().popFragment();
            }
        });
        Button  login = (Button)mView.findViewById(R.id.button_login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        });

        View  register = mView.findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the login screen before pushing the registration screen, so the two are not
                // stacked.
                getOwner().popFragment();
                getOwner().showFragment(RegisterMwFragment.class);
            }
        });

        View  forgotPassword = mView.findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String    email = mUsername.getText().toString().trim();
                // Same e-mail check as doLogin: an '@' is required after the first character, with
                // at least two characters following it.
                if ((email.indexOf("@") <= 0) ||
                    (email.indexOf("@") >= email.length() - 2)) {
                    NotifyDialog notifyDialog = new NotifyDialog(getOwner());
                    notifyDialog.setText(getOwner().getString(R.string.invalid_email));
                    notifyDialog.show();
                    return;
                }

                showSpinner();
                // The network request runs off the UI thread. Any exception becomes the message
                // shown to the user instead of propagating.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        mSyncError = null;
                        try {
                            SyncEngine.getInstance().sendPassword(email);
                        }
                        catch (Exception ex) {
                            mSyncError = ex.getMessage();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Dismisses the spinner before either dialog, on both the failure path and
                        // the success path.
                        mSpinner.dismiss();
                        if (mSyncError != null) {
                            NotifyDialog notifyDialog = new NotifyDialog(getOwner());
                            notifyDialog.setText(mSyncError);
                            notifyDialog.show();
                            return;
                        }
                        NotifyDialog notifyDialog = new NotifyDialog(getOwner());
                        notifyDialog.setText(getOwner().getString(R.string.password_sent));
                        notifyDialog.show();
                    }
                }.execute();
            }
        });

        return mView;
    }

    /**
     * Validates the input, then logs in on a background thread. Settings are changed only after
     * the server call returns without an exception.
     */
    protected void doLogin() {
        final String  username = mUsername.getText().toString().trim();
        final String  password = mPassword.getText().toString();

        String    error = null;

        // Rejects input with no '@', an '@' in the first position, or fewer than two characters
        // after it. For "a@b", indexOf is 1 and length - 2 is 1, so it fails; "a@bc" passes.
        if ((username.indexOf("@") <= 0) ||
            (username.indexOf("@") >= username.length() - 2)) {
            error = getOwner().getString(R.string.invalid_email);
        }

        // Checked after the e-mail, so if both are invalid, the password message overwrites the
        // e-mail message and only that one is shown.
        if (password.length() == 0) {
            error = getOwner().getString(R.string.enter_password);
        }

        if (error != null) {
            NotifyDialog notifyDialog = new NotifyDialog(getOwner());
            notifyDialog.setText(error);
            notifyDialog.show();
            return;
        }

        showSpinner();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                mSyncError = null;
                try {
                    SyncEngine.getInstance().doLogin(username, password);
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
                }
                else {
                    // Saves the credentials and turns synchronization on before popping the
                    // screen, so they are already stored when sync is enabled and the full sync is
                    // requested.
                    SettingsRecord.setIntValue("synchronization", 1);
                    SettingsRecord.setValue("sync_username", username);
                    SettingsRecord.setValue("sync_password", password);
                    NotifyDialog notifyDialog = new NotifyDialog(getOwner());
                    notifyDialog.setText(getOwner().getString(R.string.login_successful));
                    notifyDialog.show();
                    getOwner().popFragment();
                    SyncEngine.getInstance().setSyncState(true);
                    SyncEngine.getInstance().requestSyncAll(true);
                }
            }
        }.execute();
    }

    @Override
    public String getCaption() {
        return getOwner().getString(R.string.button_login);
    }

    @Override
    protected void updateDataImpl() {
        // Stays false if the purchase check throws NoInternetException, so without a connection
        // the purchase prompt is shown unless the country is free.
        boolean   canRegister = false;
        try {
            canRegister = Protect.getInstance().isPurchased(getOwner());
        }
        catch (Protect.NoInternetException ex) {
        }
        if (canRegister || Logic.getInstance().freeByCountry()) {
            mView.findViewById(R.id.register).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.purchase_to_register).setVisibility(View.GONE);
        }
        else {
            mView.findViewById(R.id.register).setVisibility(View.GONE);
            mView.findViewById(R.id.purchase_to_register).setVisibility(View.VISIBLE);
        }

        // Refreshes the face image on each data update.
        ImageView mImageIcon = (ImageView)mView.findViewById(R.id.image_icon);
        Level.updateFaceImage(getOwner(), mImageIcon);
    }

    @Override
    public int getLeftButton() {
        // Shows a back button on the left.
        return LEFT_BUTTON_BACK;
    }

    @Override
    public int getRightButton() {
        // No button on the right.
        return RIGHT_BUTTON_NO;
    }

}
