/*
 * Shows a dialog that asks for an email address, checks it, and sends it with profile and device
 * details as a GET query on a background AsyncTask while a progress spinner is shown. On success
 * the dialog closes, and either a subscribe bonus is shown first or the thanks message appears at
 * once. Only the bonus path calls the parent fragment's updateData, so setParent must be called
 * before a bonus can be granted.
 */
package ru.ellenor.caloriecounter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.bonus.BonusDialogListener;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.utils.LanguageUtils;
import ru.ellenor.caloriecounter.utils.NotifyDialog;
import ru.ellenor.caloriecounter.utils.Utils;

public class SubscribeDialog extends Dialog {
	/**
	 * Fragment refreshed after the bonus window closes; it stays null unless setParent is called.
	 */
	private BaseMwFragment mParent;
	private EditText mEmail;

	private final String SUBSCRIBE_URL = "https://service.example/api/subscribe/in";

	public SubscribeDialog(Context context) {
		super(context, R.style.DialogTheme);

		setContentView(R.layout.subscribe_dialog);

		mEmail = (EditText)findViewById(R.id.email);
		Level.updateFaceImage(context, (ImageView)findViewById(R.id.image_icon));
		findViewById(R.id.button_subscribe).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				subscribe();
			}
		});
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	public void setParent(BaseMwFragment parent) {
		mParent = parent;
	}

	@Override
	public void onBackPressed() {
		dismiss();
	}

	private void subscribe() {
		String email = mEmail.getText().toString().trim();
		// Invalid input shows an error and returns before any request is built, leaving this
		// dialog open for another try.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			NotifyDialog messageDlg = new NotifyDialog(getContext());
			messageDlg.setTitle(getContext().getString(R.string.error));
			messageDlg.setText(getContext().getString(R.string.invalid_email));
			messageDlg.show();
			return;
		}

		String requestUrl = SUBSCRIBE_URL + "?email=" + Uri.encode(email);

		// Settings that were never stored default to "", so the parameter is still sent, with an
		// empty value.
		requestUrl += "&phone=" + Uri.encode(SettingsRecord.getValue("sync_phone", ""));
		requestUrl += "&first_name=" + Uri.encode(SettingsRecord.getValue("sync_firstname", ""));
		requestUrl += "&last_name=" + Uri.encode(SettingsRecord.getValue("sync_lastname", ""));
		requestUrl += "&device=" + Uri.encode(Build.MANUFACTURER + " - " + Build.MODEL);
		requestUrl += "&user_id=";

		requestUrl += "&country=" + Uri.encode(Protect.getInstance().getCountry(getContext()));
		requestUrl += "&language=" + Uri.encode(LanguageUtils.getLanguage(getContext()));
		requestUrl += "&os=1";

		UserRecord user = UserRecord.getUserRecord();
		// Concatenating with "" turns the numeric values into strings before encoding.
		requestUrl += "&gender=" + Uri.encode("" + user.getGender());

		requestUrl += "&age=" + Uri.encode("" + user.getAge());

		requestUrl += "&weight=" + Uri.encode("" + user.getWeight());
		requestUrl += "&height=" + Uri.encode("" + user.getHeight());

		try {
			// If the purchase check throws NoInternetException, paid=0 is sent and the request
			// still goes ahead.
			requestUrl += "&paid=" + (Protect.getInstance().isPurchased(getContext()) ? "1" : "0");
		} catch (Protect.NoInternetException e) {
			// Ignore
			requestUrl += "&paid=0";
		}

		// Sending the request
		final ProgressDialog spinner = new ProgressDialog(getContext());
		spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		spinner.setMessage(getContext().getString(R.string.loading));
		spinner.show();
		// requestUrl is reassigned above, so the anonymous task can't capture it; this final copy
		// is what the worker thread reads.
		final String url = requestUrl;
		AsyncTask<Void, Void, Void> getFile = new AsyncTask<Void, Void, Void>() {
			// Written on the worker thread in doInBackground and read on the main thread in
			// onPostExecute.
			volatile boolean error = false;

			@Override
			protected Void doInBackground(Void... params) {
				error = false;

				try { 
					HttpClient httpClient = new DefaultHttpClient(Utils.getOptimizedHttpParams());

					HttpGet httpget = new HttpGet(url);
				    HttpResponse response = httpClient.execute(httpget);
				    // A non-200 status is thrown here and caught below, so it is reported the same
				    // way as a network failure.
				    if (response.getStatusLine().getStatusCode() != 200)
				    	throw new Exception("Wrong status code from server");
				} catch (Exception e) {
			    	error = true;
				}

				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The spinner is closed first in both outcomes.
				spinner.dismiss();
				
				// On failure this dialog is not dismissed, so the user can press subscribe again.
				if (error) {
					NotifyDialog messageDlg = new NotifyDialog(getContext());
					messageDlg.setTitle(getContext().getString(R.string.error));
					messageDlg.setText(getContext().getString(R.string.request_gift_failed));
					messageDlg.show();
					return;
				}

				dismiss();

				// The bonus is taken from Configuration and shown only when checkBonuses returns 0
				// for FOR_SUBSCRIBE. In that case the thanks message and the parent refresh wait
				// until the bonus window closes.
				if (Bonus.checkBonuses(Bonus.FOR_SUBSCRIBE, 0, 0) == 0) {
					Bonus bonus = Configuration.getInstance().getBonus(Bonus.FOR_SUBSCRIBE);
					BonusDialog.addBonus(getContext(), bonus, new BonusDialogListener() {
						@Override
						public void onBonusWindowClosed() {
							thanks();
							mParent.updateData();
						}					
					});
					
				} else
					thanks();
			}
		};
		// doInBackground runs off the main thread; onPostExecute then runs back on it.
		getFile.execute();
	}
	private void thanks() {
		NotifyDialog messageDlg = new NotifyDialog(getContext());
		messageDlg.setTitle(getContext().getString(R.string.subscribe));
		messageDlg.setText(getContext().getString(R.string.subscribe_thanks));
		messageDlg.show();
	}
}
