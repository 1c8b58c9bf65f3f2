/*
 * Builds the screen that sends an invitation e-mail to a list of recipients through the server
 * API. Recipients are picked on the address screen, which gets this screen's own Recipients
 * object, so its edits show up here and in the hint count. send checks that there is at least one
 * recipient and some message text, then posts the sender, name, body, recipient CSV and a random
 * opinion, signed with a secret built from the CSV. On success the recipients are recorded, and
 * the largest bonus tier the user has not yet received for the recent recipient count may be
 * granted. The screen then closes.
 */
package ru.ellenor.caloriecounter.social;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Hashtable;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.ServerApi;
import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.Gender;
import ru.ellenor.caloriecounter.model.Recipient;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.utils.LanguageUtils;
import ru.ellenor.caloriecounter.utils.NotifyDialog;
import ru.ellenor.caloriecounter.utils.Utils;

public class SocialMwFragmentEmail extends BaseMwFragment {
	private static final String urlSuffix = "&referrer=utm_source%3Demail";
	private EditText mEmail;
	private EditText mName;
	private EditText mAddresses;
	private EditText mMessage;
	/**
	 * One object for the life of this screen, passed by reference to the address screen and filled
	 * there.
	 */
	private Recipients mRecipients = new Recipients();

	public SocialMwFragmentEmail(MainActivity owner) {
		super(owner);
		mRecipients.setType(Recipients.Types.EMAIL);
	}
	
	public View onCreateView() {
		View v = View.inflate(getOwner(), R.layout.social_mw_fragment_email, null);
		
		mEmail = (EditText) v.findViewById(R.id.email);
		mName = (EditText) v.findViewById(R.id.name);
		// A missing part gives a stray space, which the trim below removes; if both parts are
		// missing, the name field is empty.
		String fullName = SettingsRecord.getValue("sync_firstname", "") + " " + 
				SettingsRecord.getValue("sync_lastname", "");
		
		mName.setText(fullName.trim());
		mAddresses = (EditText) v.findViewById(R.id.addresses);
		// Starts at a count of 0; updateDataImpl later fills in the real total.
		mAddresses.setHint(getOwner().getString(R.string.sms_numbers, 0));
		mAddresses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialMwFragmentAddress f = 
						(SocialMwFragmentAddress) getOwner().showFragment(SocialMwFragmentAddress.class);
				// Passes the same object, so changes made on the address screen are seen here.
				f.setRecipients(mRecipients);
			}
		});
		mMessage = (EditText) v.findViewById(R.id.message);
		mMessage.setText("");
		// Keeps the scrolling parent from taking the gesture while the multi-line message is
		// touched. It returns false, so the EditText still handles the touch itself.
		mMessage.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            // Disallow the touch request for parent scroll on touch of child view
		            if(v.getId() == R.id.message){
		                v.getParent().requestDisallowInterceptTouchEvent(true);
		                // When the finger lifts, the parent may take touches again.
		                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
		                   v.getParent().requestDisallowInterceptTouchEvent(false);
		                }
		            }
		            return false;
		        }
		    });

		Button btn = (Button)v.findViewById(R.id.button_send);		
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();
			}
		});
		
		return v;
	}
	
	protected String prepareText() {
		UserRecord userRecord = UserRecord.getUserRecord();
		// The download link text is chosen by the user's gender and placed into the e-mail
		// template.
		String http = getOwner().getString(
				userRecord.getGender() == Gender.MALE ? R.string.download_m : R.string.download_f);
		String text = getOwner().getString(R.string.email_text_1, http);
		return text ;
	}
	
	@Override
	protected void updateDataImpl() {
		mAddresses.setHint(getOwner()
				.getString(R.string.sms_numbers, mRecipients.getTotalCount()));
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.social_text_email);
	}
	
	private void send() {
		// The recipient check comes first, so an empty list is reported even when the message is
		// also empty.
		if (mRecipients.getTotalCount() == 0) {
			NotifyDialog dialog = new NotifyDialog(getOwner());
			dialog.setText(getOwner().getString(R.string.set_recipients));
			dialog.show();
			return;
		}

		// Text of only whitespace is rejected, but the body is sent as typed, without trimming.
		if (mMessage.getText().toString().trim().equals("")) {
			NotifyDialog dialog = new NotifyDialog(getOwner());
			dialog.setText(getOwner().getString(R.string.empty_text));
			dialog.show();
			return;
		}
		
		ServerApi api = ServerApi.getInstance();
		Hashtable<String, String> params = new Hashtable<String, String>();
		String  from = mEmail.getText().toString().trim(),
				body = mMessage.getText().toString(),
				name = mName.getText().toString(),
				csv = mRecipients.getRecipientsAsCSV();
		
		params.put("lang", LanguageUtils.getLanguage(getOwner()));
		params.put("from", from);
		params.put("body", body);
		params.put("name", name);
		params.put("addr", csv);
		params.put("review", Logic.getInstance().getRandomOpinion(getOwner()));
		// The secret is computed from the recipient CSV only, not from the other parameters.
		String secret = api.getSecret(csv);
		

		api.requestWithWaitDialog(getOwner(), "sendEmail", params, secret, new ServerApi.ServerApiListener() {
			@Override
			public void onError(int result, String errorString) {
				Toast.makeText(getOwner(), getOwner().getString(R.string.message_error), 
						Toast.LENGTH_LONG).show();
			}

			// Grants the largest bonus tier not yet received for the recipients of the last week
			private boolean checkBonus() {
				// Records this send's recipients first, so the count below includes them.
				Recipient.updateRecipients(mRecipients.getRecipients(), Recipients.Types.EMAIL);

				// 604800 and 86400 are seven days and one day in seconds; the first sets the
				// counting window and both are passed to checkBonuses.
				long timeoutSMS = 604800, timeoutCheck = 86400;
				int count = Recipient.getRecipientCount(Recipients.Types.EMAIL, timeoutSMS);
				if (count == 0) return false;

				Configuration config = Configuration.getInstance();
				Bonus single = config.getBonus(Bonus.FOR_SHARE_EMAIL);
				Bonus fill = config.getBonus(Bonus.FOR_SHARE_EMAIL_3);
				Bonus full = config.getBonus(Bonus.FOR_SHARE_EMAIL_10);

				Bonus result = null;

				int singleBonusCount = Bonus.checkBonuses(Bonus.FOR_SHARE_EMAIL, (int)timeoutSMS, (int)timeoutCheck); 
				int fillBonusCount = Bonus.checkBonuses(Bonus.FOR_SHARE_EMAIL_3, (int)timeoutSMS, (int)timeoutCheck); 
				int fullBonusCount = Bonus.checkBonuses(Bonus.FOR_SHARE_EMAIL_10, (int)timeoutSMS, (int)timeoutCheck); 

				// Tiers are 1-2, 3-9 and 10 or more recipients. Any bonus already given at the
				// same or a higher tier stops the grant.
				if(count < 3) {
					if ((singleBonusCount > 0) || (fillBonusCount > 0) || (fullBonusCount > 0)) return false;
					result = single;
				} else if(count < 10){
					if ((fillBonusCount > 0) || (fullBonusCount > 0)) return false;
					// Skipped lower tiers are added on. For example, with 12 recipients, the
					// single bonus already given and no 3-tier bonus, the 10-tier value becomes
					// fill plus full.
					if (singleBonusCount == 0) fill.setValue(single.getValue() + fill.getValue());
					result = fill;
				} else {
					if (fullBonusCount > 0) return false;
					if (fillBonusCount == 0) {
						if (singleBonusCount == 0) {
							full.setValue(single.getValue() + fill.getValue() + full.getValue());
						} else {
							full.setValue(fill.getValue() + full.getValue());
						}
					}
					result = full;
				}

				// Reached only when a tier was chosen, so result is never null here.
				BonusDialog.addBonus(getOwner(), result);

				return true;
			}

			@Override
			public void onCompleted(Hashtable<String, String> params) {
				// The "sent" toast is shown only when no bonus was granted; the screen closes
				// either way.
				if (!checkBonus()) {
					Toast.makeText(getOwner(), getOwner().getString(R.string.message_sent), 
							Toast.LENGTH_LONG).show();
				}
				getOwner().popFragment();
			}});
	}

	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "SocialEmail");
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
