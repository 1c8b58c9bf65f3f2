/*
 * The user taps the address field to open SocialMwFragmentAddress, which is handed this screen's
 * Recipients object; the count shown in the hint and the numbers sent both come from that object.
 * send checks for recipients and then for non-empty text, and shows a NotifyDialog while staying
 * on screen if either is missing. Otherwise it opens the system SMS app with all numbers and the
 * text, tracks the event and pops this screen.
 */
package ru.ellenor.caloriecounter.social;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.utils.NotifyDialog;
import ru.ellenor.caloriecounter.utils.Utils;

/**
 * Screen for inviting people by SMS. Phone numbers are picked on the address screen; the message
 * goes out through the system SMS app.
 */
public class SocialMwFragmentSms extends BaseMwFragment {
	private EditText mAddresses;
	private EditText mMessage;
	/**
	 * Lives as long as this fragment, so picks made on the address screen remain when the user
	 * comes back; the constructor sets its type to PHONE before any use.
	 */
	private Recipients mRecipients = new Recipients();

	public SocialMwFragmentSms(MainActivity owner) {
		super(owner);
		mRecipients.setType(Recipients.Types.PHONE);
	}

	public View onCreateView() {
		View v = View.inflate(getOwner(), R.layout.social_mw_fragment_sms, null);

		mAddresses = (EditText) v.findViewById(R.id.addresses);
		mAddresses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showFragment's result is cast to the address screen so this Recipients object
				// can be passed to it.
				SocialMwFragmentAddress f =
						(SocialMwFragmentAddress) getOwner().showFragment(SocialMwFragmentAddress.class);
				f.setRecipients(mRecipients);
			}
		});
		mMessage = (EditText) v.findViewById(R.id.message);
		// The default text is the private_message string with the program link filled in.
		mMessage.setText(getOwner().getString(R.string.private_message, getOwner().getString(R.string.program_url)));

		Button btn = (Button) v.findViewById(R.id.button_send);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		return v;
	}

	private void send() {
		NotifyDialog dialog = new NotifyDialog(getOwner());
		// Recipients are checked before the text, so with neither set only the recipients message
		// shows.
		if (mRecipients.getTotalCount() == 0) {
			dialog.setText(getOwner().getString(R.string.set_recipients));
			dialog.show();
			return;
		}
		String text = mMessage.getText().toString().trim();
		if (text.length() == 0) {
			dialog.setText(getOwner().getString(R.string.empty_text));
			dialog.show();
			return;
		}
		// Numbers joined by ";" after smsto: address several recipients at once, e.g.
		// "smsto:111;222".
		Intent intent = new Intent(Intent.ACTION_SENDTO,
				Uri.parse("smsto:" + TextUtils.join(";", mRecipients.getRecipients())));
		intent.putExtra("sms_body", text);
		getOwner().startActivity(intent);
		Utils.trackScreen(getOwner(), "SocialSmsSend");
		// The screen closes as soon as the SMS app is started; whether the message is actually
		// sent is not known here.
		getOwner().popFragment();
	}

	@Override
	protected void updateDataImpl() {
		// Only the hint changes; sms_numbers takes the number of chosen recipients as its
		// argument.
		mAddresses.setHint(getOwner().getString(R.string.sms_numbers, mRecipients.getTotalCount()));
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

	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "SocialSms");
	}
}
