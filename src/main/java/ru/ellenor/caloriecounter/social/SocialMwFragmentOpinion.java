/*
 * Provides a feedback form that takes an e-mail address, a comment and a star rating. The share
 * button checks the e-mail against the platform address pattern and checks that the comment is not
 * blank, then posts both with the rating to the server's addcomment call behind a wait dialog. A
 * success toast closes the screen; on failure an error toast is shown and the form stays open for
 * another try.
 */
package ru.ellenor.caloriecounter.social;

import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import java.util.Hashtable;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.ServerApi;
import ru.ellenor.caloriecounter.utils.Utils;

public class SocialMwFragmentOpinion extends BaseMwFragment {
	private EditText mEditText;
	private EditText mEmail;
	private RatingBar mRatingBar;
	private String mAccount;


	public SocialMwFragmentOpinion(MainActivity owner) {
		super(owner);
	}
	public View onCreateView() {
		View v = View.inflate(getOwner(), R.layout.social_mw_fragment_opinion, null);
		mEditText = (EditText) v.findViewById(R.id.edit_text);
		mEmail = (EditText) v.findViewById(R.id.email);
		mRatingBar = (RatingBar) v.findViewById(R.id.rating);

		// Always empty here, so google_id is sent as an empty string.
		mAccount = "";
		Button btn = (Button)v.findViewById(R.id.button_share);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = mEmail.getText().toString().trim();
				String text  = mEditText.getText().toString().trim();
				// The e-mail check comes first, so a bad address is reported even when the comment
				// is also empty.
				if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					Toast.makeText(getOwner(), getOwner().getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
					return;
				}
				if (text.length() == 0) {
					Toast.makeText(getOwner(), getOwner().getString(R.string.empty_text), Toast.LENGTH_LONG).show();
					return;
				}

				share(email, text);
			}
		});

		return v;
	}

	@Override
	protected void updateDataImpl() {
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.social_caption);
	}
	private void share(String email, String text) {
		ServerApi api = ServerApi.getInstance();
		Hashtable<String, String> params = new Hashtable<String, String>();

		params.put("email", email);
		params.put("comment", text);
		// The float rating is cut down to a whole number, for example 3.5 stars is sent as "3".
		params.put("rating", "" + (int) mRatingBar.getRating());
		params.put("google_id", mAccount);

		// The secret is computed from the e-mail and comment joined with no separator; the rating
		// and google_id are not part of it.
		String secret = api.getSecret(email + text);

		api.requestWithWaitDialog(getOwner(), "addcomment", params, secret, new ServerApi.ServerApiListener() {
			@Override
			public void onError(int result, String errorString) {
				Toast.makeText(getOwner(), getOwner().getString(R.string.opinion_error), 
						Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCompleted(Hashtable<String, String> params) {
				Toast.makeText(getOwner(), getOwner().getString(R.string.opinion_sent), 
						Toast.LENGTH_LONG).show();
				// Only success closes the screen.
				getOwner().popFragment();
			}});
	}

	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "SocialOpinion");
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
