/*
 * Screen that lets the user share a message about the app on Google+ and +1 the program URL; both
 * hand off to Play services activities started through the owning MainActivity. onCreateView
 * inflates the layout and wires the +1 button, the message box and the share button.
 * updateDataImpl then points the +1 button at the program URL, so it must run after the view
 * exists. The static onResult takes a share's result code, reports the outcome, may grant a bonus
 * and closes this screen.
 */
package ru.ellenor.caloriecounter.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.gms.plus.PlusShare;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.bonus.BonusDialogListener;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.Gender;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.utils.Utils;

public class SocialMwFragmentGoogle extends BaseMwFragment {
    public SocialMwFragmentGoogle(MainActivity owner) {
        super(owner);
    }

    @Override
    public View onCreateView() {
        mView = View.inflate(getOwner(), R.layout.social_mw_fragment_google, null);

        mPlusOneButton = (PlusOneButton) mView.findViewById(R.id.plus_one_button);
        // Request code 10104 marks +1 results and 10103 marks share results on the owner. When
        // checkBonuses returns 0 for the Google like bonus, the bonus dialog is shown first and
        // the +1 activity starts only after it closes; otherwise the activity starts at once.
        mPlusOneButton.setOnPlusOneClickListener(new PlusOneButton.OnPlusOneClickListener() {
            public void onPlusOneClick(final Intent intent) {
                if (Bonus.checkBonuses(Bonus.FOR_GOOGLE_LIKE, 0, 0) == 0) {
                    Bonus bonus = Configuration.getInstance().getBonus(Bonus.FOR_GOOGLE_LIKE);
                    BonusDialog.addBonus(getOwner(), bonus, new BonusDialogListener() {
                        @Override
                        public void onBonusWindowClosed() {
                            getOwner().startActivityForResult(intent, 10104);
                        }
                    });
                } else
                    getOwner().startActivityForResult(intent, 10104);
            }
        });

        mMessage = (EditText) mView.findViewById(R.id.message);
        // Cleared each time the view is created, so the share text starts empty.
        mMessage.setText("");
        mMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.getId() == R.id.message)
                {
                    // Keeps the parent view, for example a scrolling container, from intercepting
                    // the gesture while the finger is on the message box; permission is handed
                    // back on ACTION_UP. Returning false lets the EditText still handle the event
                    // itself.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        Button button = (Button)mView.findViewById(R.id.button_share);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                share();
            }
        });

        return mView;
    }

    PlusOneButton mPlusOneButton;
    private EditText mMessage;

    /**
     * Builds the share body by inserting a download phrase, chosen by the current user's gender,
     * into the email_text_1 format string.
     */
    protected String prepareText() {
        UserRecord user = UserRecord.getUserRecord();
        String download = getOwner().getString(user.getGender() == Gender.MALE ? R.string.download_m : R.string.download_f);
        String body = getOwner().getString(R.string.email_text_1, download);
        return body;
    }

    @Override
    protected void updateDataImpl() {
        String urlToPlusOne = getOwner().getString(R.string.program_url);
        // Requires onCreateView to have run first, because mPlusOneButton is only assigned there.
        mPlusOneButton.initialize(urlToPlusOne, 10104);
    }

    @Override
    public String getCaption() {
        return getOwner().getString(R.string.social_text_googleplus);
    }

    @Override
    public int getLeftButton() {
        return LEFT_BUTTON_BACK;
    }

    @Override
    public int getRightButton() {
        return RIGHT_BUTTON_NO;
    }

    private void share()
    {
            // Check that Google Play Services is available
            int googlePlayServicesAvailable = GooglePlayServicesUtil.
                    isGooglePlayServicesAvailable(getOwner());

            // Any result other than SUCCESS shows the error toast and launches nothing.
            if (googlePlayServicesAvailable != ConnectionResult.SUCCESS) {
                // Google Play Services is not available.
                Toast.makeText(getOwner(), getOwner().getString(R.string.social_text_error), Toast.LENGTH_LONG).show();
            } else {
                // Start activity for interactive post
                Intent intent = getInteractivePostIntent();
                getOwner().startActivityForResult(intent, 10103);
            }

    }

    /**
     * The post carries the program URL as its content link and the message box's text, read at the
     * moment share is pressed.
     */
    private Intent getInteractivePostIntent() {
        PlusShare.Builder builder = new PlusShare.Builder(getOwner());

        // Set the content url (for desktop use).
        builder.setType("text/plain");
        builder.setContentUrl(Uri.parse(getOwner().getString(R.string.program_url)));

        // Set the pre-filled message.
        builder.setText(mMessage.getText().toString());

        return builder.getIntent();
    }

    /**
     * Any non-OK result code, a cancel included, only shows the error toast and keeps this screen
     * open. On success it logs the screen event and confirms with a toast. It then grants the
     * Google+ sharing bonus when checkBonuses returns 0 for it with a day interval, and pops the
     * fragment.
     */
    public static void onResult(MainActivity owner, int resultCode)
    {
        if (resultCode != Activity.RESULT_OK)
            Toast.makeText(owner, owner.getString(R.string.social_text_error), Toast.LENGTH_LONG).show();
        else {
            Utils.trackScreen(owner, "SocialGoogleShare");
            Toast.makeText(owner, R.string.social_text_completed, Toast.LENGTH_SHORT).show();
            if (Bonus.checkBonuses(Bonus.FOR_SHARING_GPLUS, 345600, Bonus.INTERVAL_DAY) == 0)
                BonusDialog.addBonus(owner, Bonus.FOR_SHARING_GPLUS);

            owner.popFragment();
        }
    }

    @Override
    public void onOpen() {
        Utils.trackScreen(getOwner(), "SocialGooglePlus");
    }
}
