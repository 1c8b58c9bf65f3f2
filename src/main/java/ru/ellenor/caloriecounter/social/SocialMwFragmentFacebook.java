/*
 * A screen for posting user-entered text to the Facebook feed through the Facebook SDK session
 * API. updateDataImpl shows the login button while no session is open and the share button once
 * one is. The session listener registered in the constructor re-runs that check and calls share
 * again when a session opens. share first requests publish_actions if it is missing. Otherwise it
 * posts name, description, link and an optional picture to me/feed asynchronously behind a
 * blocking progress dialog, and success tracks the event, may grant a bonus and closes the screen.
 */
package ru.ellenor.caloriecounter.social;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.utils.NotifyDialog;
import ru.ellenor.caloriecounter.utils.Utils;

public class SocialMwFragmentFacebook extends BaseMwFragment {

	/**
	 * Appended to the program URL to add a referrer query parameter. Because it starts with an
	 * ampersand, the program URL string must already contain a query.
	 */
	private static final String urlSuffix = "&referrer=utm_source%3Dfacebook.com";

	private RadioGroup mRadio;
	private EditText mEditText;
	private LoginButton mLoginButton;
	private Button mShareButton;
	private RadioButton mBtn1;
	private RadioButton mBtn2;
	private RadioButton mBtn3;

	private ProgressDialog mProgressDialog;

	public SocialMwFragmentFacebook(MainActivity owner) {
		super(owner);

		// A cancelled or refused login or permission request shows an error dialog. An opened or
		// token-updated session refreshes the buttons and calls share, which finishes a post that
		// was waiting on a permission request.
		FacebookHelper.setSessionListener(new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if ((exception instanceof FacebookOperationCanceledException) || (exception instanceof FacebookAuthorizationException)) {
					new AlertDialog.Builder(getOwner())
							.setTitle(R.string.error)
							.setMessage(R.string.permission_not_granted)
							.setPositiveButton(R.string.button_ok, null)
							.show();
				} else if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
					updateData();
					share();
				}
			}
		});
	}

	@Override
	public View onCreateView() {
		View v = View.inflate(getOwner(), R.layout.social_mw_fragment_facebook, null);

		mEditText = (EditText) v.findViewById(R.id.edit_text);
		mEditText.setText("");
		mRadio = (RadioGroup) v.findViewById(R.id.radio);
		mLoginButton = (LoginButton) v.findViewById(R.id.button_login);

		mShareButton = (Button) v.findViewById(R.id.button_share);
		mShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Text that is empty after trimming, such as only spaces, shows a notice instead
				// of posting.
				if (mEditText.getText().toString().trim().equals("")) {
					NotifyDialog dialog = new NotifyDialog(getOwner());
					dialog.setText(getOwner().getString(R.string.empty_text));
					dialog.show();
				} else
					share();
			}
		});
		
		// Each image option's click unchecks the other two, so share sees at most one of them
		// checked.
		mBtn1 = (RadioButton)v.findViewById(R.id.radio_logo);
		mBtn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtn2.setChecked(false);
				mBtn3.setChecked(false);
			}
		});
		mBtn2 = (RadioButton)v.findViewById(R.id.radio_person);
		mBtn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtn1.setChecked(false);
				mBtn3.setChecked(false);
			}
		});
		mBtn3 = (RadioButton)v.findViewById(R.id.radio_no_image);
		mBtn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtn1.setChecked(false);
				mBtn2.setChecked(false);
				mBtn3.setChecked(true);
			}
		});

		return v;
	}

	@Override
	protected void updateDataImpl() {
		Session session = Session.getActiveSession();

		boolean enableButtons = (session != null && session.isOpened());
		if (enableButtons) {
			mLoginButton.setVisibility(View.GONE);
			mShareButton.setVisibility(View.VISIBLE);
		} else {
			mLoginButton.setVisibility(View.VISIBLE);
			mShareButton.setVisibility(View.GONE);
		}
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.social_caption);
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}

	/**
	 * Returns true when every item of subset is found in superset, using equals. An empty subset
	 * always passes.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	private void share() {

		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// When publish_actions is missing, share only requests it and returns. The post
			// happens on the next call, made by the session listener once the session reports its
			// new state.
			List<String> permissions = session.getPermissions();
			List<String> requiredPermissions = Arrays.asList("publish_actions");
			if (!isSubsetOf(requiredPermissions, permissions)) {
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(getOwner(), requiredPermissions);
				session.requestNewPublishPermissions(newPermissionsRequest);
			} else {

				Bundle params = new Bundle();
				params.putString("name", getOwner().getString(R.string.app_name));
				params.putString("description", this.mEditText.getText().toString());
				params.putString("link", getOwner().getString(R.string.program_url) + urlSuffix);

				// The logo and person options each add a picture URL. The no-image option, or no
				// option checked, sends no picture.
				if (mBtn1.isChecked())
					params.putString("picture", getOwner().getString(R.string.picture_url_1));
				else if (mBtn2.isChecked())
					params.putString("picture", getOwner().getString(R.string.picture_url_2));

				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						// Both steps come before any result check, so every completion, failed or
						// not, unblocks the screen.
						if (mProgressDialog != null)
							mProgressDialog.dismiss();
						mShareButton.setEnabled(true);

						JSONObject graphResponse;
						try {
							// If the response has no graph object, this line throws and the
							// callback ends with a generic error toast before response.getError()
							// is checked.
							graphResponse = response.getGraphObject().getInnerJSONObject();
						} catch (Exception e) {
							Toast.makeText(getOwner().getApplicationContext(),
									getOwner().getString(R.string.social_text_error),
									Toast.LENGTH_LONG).show();
							return;
						}

						try {
							graphResponse.getString("id");
						} catch (JSONException e) {
						}
						FacebookRequestError error = response.getError();

						if (error != null) {
							Toast.makeText(getOwner()
									.getApplicationContext(),
									error.getErrorMessage(),
									Toast.LENGTH_LONG).show();
						} else {
							// On success the event is tracked and a toast is shown. The sharing
							// bonus is awarded only when Bonus.checkBonuses returns 0, and then
							// the screen is popped.
							Utils.trackScreen(getOwner(), "SocialFacebookShare");
							
							Toast.makeText(getOwner(),
									R.string.social_text_completed,
									Toast.LENGTH_SHORT).show();

							// 4 дня и сутки
							if (Bonus.checkBonuses(Bonus.FOR_SHARING_FACEBOOK, 345600, Bonus.INTERVAL_DAY) == 0)
								BonusDialog.addBonus(getOwner(), Bonus.FOR_SHARING_FACEBOOK);

							getOwner().popFragment();
						}
					}
				};

				// Posts the bundle to the current user's feed. The callback runs after
				// RequestAsyncTask finishes, so the progress dialog below is already showing by
				// then.
				Request request = new Request(session, "me/feed", params, HttpMethod.POST, callback);

				mProgressDialog = new ProgressDialog(getOwner());
				mProgressDialog.setMessage(getOwner().getString(R.string.loading));
				mProgressDialog.setIndeterminate(true);
				// With the dialog not cancelable and the share button disabled, a second post
				// cannot start until the callback runs.
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				mShareButton.setEnabled(false);

				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			}
		}
	}

	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "SocialFacebook");
	}
	
	/**
	 * A null text leaves the field unchanged. onCreateView must have run first, because mEditText
	 * is only assigned there.
	 */
	public void setShareText(String text) {
		if (text != null)
			mEditText.setText(text);
	}
}
