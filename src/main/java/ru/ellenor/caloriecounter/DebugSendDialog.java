/*
 * Dialog that lets the user opt out of sending a screenshot and/or the database, then uploads the
 * chosen files in the background. Both checkboxes default to sending, and the file names must be
 * set through the setters before OK is pressed. While the upload runs, a non-cancelable spinner
 * blocks the screen; when it finishes, a toast reports success or failure.
 */
package ru.ellenor.caloriecounter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.io.FileInputStream;

import ru.ellenor.caloriecounter.utils.FileUploader;

public class DebugSendDialog extends Dialog {
    boolean                 mError;
    ProgressDialog          mSpinner;

    /**
     * Both default to true, matching checkboxes that start checked; the listeners keep them in
     * sync.
     */
    boolean mSendDatabase = true,
            mSendScreenshot = true;

    String mDatabaseFileName;
    String mScreenshotFileName;

    public void setDatabaseFileName(String filename) {
        mDatabaseFileName = filename;
    }

    public void setScreenshotFileName(String filename) {
        mScreenshotFileName = filename;
    }

    public DebugSendDialog(final Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.dialog_debug_send);

        ((CheckBox) findViewById(R.id.send_screenshot)).setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mSendScreenshot = isChecked;
                    }
                }
        );

        ((CheckBox) findViewById(R.id.send_database)).setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mSendDatabase = isChecked;
                    }
                }
        );

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, and the spinner is created on the caller's context so
                // it stays up during the upload.
                dismiss();

                mSpinner = new ProgressDialog(context);
                mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mSpinner.setMessage(context.getString(R.string.sending));
                mSpinner.setCancelable(false);
                mSpinner.setCanceledOnTouchOutside(false);
                mSpinner.show();

                AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... v) {
                        // The screenshot is sent first and then the database. A false `send`
                        // result or any exception marks an error, and an exception from the
                        // screenshot step also skips the database upload. A null file name skips
                        // that file without counting as an error.
                        mError = false;
                        try {
                            if (mSendScreenshot && mScreenshotFileName != null) {
                                FileInputStream fis = new FileInputStream(mScreenshotFileName);
                                FileUploader fu = new FileUploader(ServerApi.getUploadUrl(),
                                        "Screenshot", "Screenshot");
                                if (!fu.send(fis, "screenshot.jpg")) {
                                    mError = true;
                                }
                            }
                            if (mSendDatabase && mDatabaseFileName != null) {
                                FileInputStream fis = new FileInputStream(mDatabaseFileName);
                                FileUploader fu = new FileUploader(ServerApi.getUploadUrl(),
                                        "Database", "Database");
                                if (!fu.send(fis, "database.db")) {
                                    mError = true;
                                }
                            }
                        } catch (Exception e) {
                            mError = true;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // If the spinner's window is already gone, `dismiss` can throw
                        // `IllegalArgumentException`; it is swallowed so the toast still shows.
                        try {
                            mSpinner.dismiss();
                        } catch (IllegalArgumentException ignored) {
                        }

                        Toast.makeText(
                                context, context.getString(mError ? R.string.send_error
                                        : R.string.send_success), Toast.LENGTH_LONG
                        ).show();
                    }
                };

                task.execute();
            }
        });
    }
}
