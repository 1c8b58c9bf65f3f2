/*
 * Shows a dialog that invites the user to share, with two choices. The share button closes it and
 * opens the social screen on the main activity, while the "alone" text only closes it. MALE users
 * get the masculine strings and every other gender value gets the feminine ones.
 */
package ru.ellenor.caloriecounter.social;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Gender;
import ru.ellenor.caloriecounter.model.UserRecord;

public class ShareRequestDialog extends Dialog {

    private MainActivity mainActivity;

    /**
     * setMainActivity must be called before the share button is tapped, because its click handler
     * uses mainActivity.
     */
    public ShareRequestDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.share_request_dialog);

        findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mainActivity.showFragment(SocialMwFragment.class);
            }
        });

        TextView loseWeightAlone = (TextView) findViewById(R.id.lose_weight_alone);

        int userGender = UserRecord.getUserRecord().getGender();

        String aloneGender = context.getString(userGender == Gender.MALE ? R.string.alone_m : R.string.alone_f);
        loseWeightAlone.setText(context.getString(R.string.lose_weight_alone, aloneGender));
        loseWeightAlone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView textTip = (TextView) findViewById(R.id.text_tip);
        textTip.setText(context.getString(userGender == Gender.MALE ? R.string.share_invitation_m : R.string.share_invitation_f));
    }

    @Override
    public void onBackPressed() {
        // Back closes the dialog without opening the social screen.
        dismiss();
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
