/*
 * Builds the social sharing screen, where each text in the inflated layout starts one sharing
 * route. Google opens app rating, and Twitter, VK and SMS each open their own fragment. Facebook
 * hands off to the shared FacebookHelper, and email goes through the system chooser, sometimes
 * after a bonus dialog. updateDataImpl reads mView, so it relies on onCreateView having run first.
 */
package ru.ellenor.caloriecounter.social;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.TintedDrawable;
import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.bonus.BonusDialogListener;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.utils.Utils;

public class SocialMwFragment extends BaseMwFragment {

    /**
     * Kept so that updateDataImpl can find the icon after inflation.
     */
    private View mView;

    public SocialMwFragment(MainActivity owner) {
        super(owner);
    }

    @Override
    public View onCreateView() {
        mView = View.inflate(getOwner(), R.layout.social_mw_fragment, null);

        TextView textGoogle = (TextView) mView.findViewById(R.id.text_google);
        textGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.rateApp(getOwner());
            }
        });

        TextView textTwitter = (TextView) mView.findViewById(R.id.text_twitter);
        textTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOwner().showFragment(SocialMwFragmentTwitter.class);
            }
        });

        TextView textFacebook = (TextView) mView.findViewById(R.id.text_facebook);
        textFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FacebookHelper.init must already have run with the host activity, because
                // openShareDialog uses the activity and dialog stored there; the text passed here
                // is null.
                FacebookHelper.instance().openShareDialog(null);
            }
        });

        TextView textVk = (TextView) mView.findViewById(R.id.text_vk);
        textVk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOwner().showFragment(SocialMwFragmentVk.class);
            }
        });

        TextView textSms = (TextView) mView.findViewById(R.id.text_sms);
        // Checked once when the view is built, so a change in Logic shows only after the view is
        // recreated; when hidden, the entry gets no click handler.
        if (Logic.getInstance().isSmsShown(getOwner())) {
            textSms.setVisibility(View.VISIBLE);
            textSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getOwner().showFragment(SocialMwFragmentSms.class);
                }
            });
        } else {
            textSms.setVisibility(View.GONE);
        }

        TextView textEMail = (TextView) mView.findViewById(R.id.text_email);
        textEMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When checkBonuses returns 0, the email bonus dialog comes first and the chooser
                // opens only after that dialog closes; otherwise the chooser opens at once.
                if (Bonus.checkBonuses(Bonus.FOR_SHARE_EMAIL, 0, 0) == 0) {
                    Bonus b = Configuration.getInstance().getBonus(Bonus.FOR_SHARE_EMAIL);
                    BonusDialog.addBonus(getOwner(), b, new BonusDialogListener() {
                        @Override
                        public void onBonusWindowClosed() {
                            sendExternalEmail();
                        }
                    });
                } else {
                    sendExternalEmail();
                }
            }
        });

        ImageButton buttonBack = (ImageButton) mView.findViewById(R.id.button_back);
        Drawable right = buttonBack.getDrawable();
        // 0xFFFFFFFF is opaque white in ARGB, so the back icon is tinted white.
        buttonBack.setImageDrawable(TintedDrawable.getTintedDrawable(right, 0xFFFFFFFF));

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOwner().popFragment();
            }
        });

        return mView;
    }

    private void sendExternalEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Plain text lets any app that handles ACTION_SEND offer to send the message; the body
        // embeds the program URL, and the chooser shows a titled picker each time.
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getOwner().getString(R.string.private_message_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT,    getOwner().getString(R.string.private_message, getOwner().getString(R.string.program_url)));
        getOwner().startActivity(Intent.createChooser(emailIntent, getOwner().getString(R.string.social_text_email)));
    }

    @Override
    protected void updateDataImpl() {
        ImageView iconImageView = (ImageView) mView.findViewById(R.id.image_icon);

        // Refreshes the face icon for the current level each time the data updates.
        Level.updateFaceImage(getOwner(), iconImageView);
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
        // Reports a view of the Social screen each time it opens.
        Utils.trackScreen(getOwner(), "Social");
    }

}
