/*
 * Feedback dialog that checks the email and message, then sends them to the server's feedback
 * endpoint. Every way of closing it (sending, cancel, back) finishes the parent activity one
 * second later. `setParent` must therefore be called first, because `finishApp` uses `mParent`
 * directly.
 */
package ru.ellenor.caloriecounter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Hashtable;

public class FinalContactDialog extends Dialog {
    private EditText mMsg;
    private EditText mEmail;

    private String mAccount;
    private Activity mParent;

    public void setParent(Activity parent) {
        mParent = parent;
    }

    public FinalContactDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.final_contact_dialog);

        mMsg = (EditText) findViewById(R.id.edit_text);
        mEmail = (EditText) findViewById(R.id.email);

        // Always empty here, so the request's `google_id` is sent as an empty string.
        mAccount = "";

        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEmail.getText().toString().trim();
                String txt = mMsg.getText().toString().trim();
                // The email is checked before the text, so with both invalid only the email toast
                // appears and the dialog stays open.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(
                            getContext(), getContext().getString(R.string.invalid_email),
                            Toast.LENGTH_LONG
                    ).show();
                } else if (txt.length() == 0) {
                    Toast.makeText(
                            getContext(), getContext().getString(R.string.empty_text),
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    final ProgressDialog spinner = new ProgressDialog(getContext());
                    spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    spinner.setMessage(getContext().getString(R.string.sending));
                    spinner.setCancelable(false);
                    spinner.setCanceledOnTouchOutside(false);
                    spinner.show();

                    // The spinner is handed to `share`, which dismisses it when the server
                    // answers; the dialog itself closes right away.
                    share(email, txt, spinner);

                    dismiss();
                }
            }
        });

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                finishApp();
            }
        });
    }

    @Override
    public void onBackPressed() {
        dismiss();

        finishApp();
    }

    private void share(String email, String txt, final ProgressDialog spinner) {
        ServerApi api = ServerApi.getInstance();
        Hashtable<String,String> data = new Hashtable<>();
        data.put("email", email);
        data.put("comment", txt);
        data.put("google_id", mAccount);
        // The signature is derived from the email followed by the comment, matching the two values
        // placed in the request.
        String secret = api.getSecret(email + txt);

        api.requestWithWaitDialog(
                getContext(), "backfeed", data, secret,
                new ServerApi.ServerApiListener() {
                    // Errors and success are handled the same way: the spinner closes and the app
                    // finishes, with no message shown.
                    @Override
                    public void onError(int errorCode, String errorText) {
                        spinner.dismiss();

                        finishApp();
                    }

                    @Override
                    public void onCompleted(Hashtable<String,String> result) {
                        spinner.dismiss();

                        finishApp();
                    }
                }
        );
    }

    private void finishApp() {
        // Posting to the main looper with a one-second delay lets dismissals and toasts run before
        // the activity finishes.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                mParent.finish();
            }
        }, 1000);
    }
}
