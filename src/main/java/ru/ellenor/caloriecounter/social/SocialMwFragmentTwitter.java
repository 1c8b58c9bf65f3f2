/*
 * The user edits a text, and Share appends the program link and opens the system ACTION_SEND
 * chooser, then closes the screen. The network name given to the protected constructor titles the
 * chooser and forms the tracked screen names, so a subclass such as SocialMwFragmentVk only has to
 * pass its own name. setShareText works before or after the view exists: mShareText keeps the text
 * until onCreateView copies it into the field.
 */
package ru.ellenor.caloriecounter.social;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.utils.NotifyDialog;
import ru.ellenor.caloriecounter.utils.Utils;

/**
 * Posts the user's text with the program link to Twitter through the system share (ACTION_SEND).
 */
public class SocialMwFragmentTwitter extends BaseMwFragment {
	private EditText mEditText;
	/**
	 * Holds text given before the view exists; it starts as "" so the field is never filled with
	 * null.
	 */
	private String mShareText = "";
	private final String mNetwork;

	public SocialMwFragmentTwitter(MainActivity owner) {
		this(owner, "Twitter");
	}

	/** The network's name titles the share chooser and the tracked screens. */
	protected SocialMwFragmentTwitter(MainActivity owner, String network) {
		super(owner);
		mNetwork = network;
	}

	@Override
	public View onCreateView() {
		View v = View.inflate(getOwner(), R.layout.social_mw_fragment_post, null);
		mEditText = (EditText) v.findViewById(R.id.edit_text);
		mEditText.setText(mShareText);

		Button btn = (Button) v.findViewById(R.id.button_share);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		return v;
	}

	private void share() {
		String text = mEditText.getText().toString().trim();
		// The text is trimmed first, so blank input counts as empty and shows a NotifyDialog
		// without leaving the screen.
		if (text.equals("")) {
			NotifyDialog dialog = new NotifyDialog(getOwner());
			dialog.setText(getOwner().getString(R.string.empty_text));
			dialog.show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// One space separates the user's text from the link, e.g. "Lost 2 kg" becomes "Lost 2 kg "
		// followed by the program_url string.
		intent.putExtra(Intent.EXTRA_TEXT, text + " " + getOwner().getString(R.string.program_url));
		// The chooser lets the user pick any app that takes plain text; mNetwork only titles it.
		getOwner().startActivity(Intent.createChooser(intent, mNetwork));
		// Tracked as "SocialTwitterShare" for this class or "SocialVkShare" for the VK subclass.
		Utils.trackScreen(getOwner(), "Social" + mNetwork + "Share");
		getOwner().popFragment();
	}

	/**
	 * A null text leaves the field unchanged.
	 */
	public void setShareText(String text) {
		if (text != null) {
			mShareText = text;
			// Before onCreateView mEditText is null, and only mShareText keeps the text.
			if (mEditText != null)
				mEditText.setText(text);
		}
	}

	@Override
	protected void updateDataImpl() {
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
		Utils.trackScreen(getOwner(), "Social" + mNetwork);
	}
}
