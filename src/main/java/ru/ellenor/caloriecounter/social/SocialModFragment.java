/*
 * Shows a tile view whose whole area opens the social sharing screen through the owner; its title
 * text gets its typeface from Fonts.
 */
package ru.ellenor.caloriecounter.social;

import android.view.View;
import android.widget.TextView;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.Fonts;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;

public class SocialModFragment extends BaseFragment {

    public SocialModFragment(MainActivity owner) {
        super(owner);
    }

    @Override
    public View onCreateView() {
        View v = View.inflate(getOwner(), R.layout.fragment_mod_social, null);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSocialScreen();
            }
        });

        TextView tvTitle = (TextView) v.findViewById(R.id.textTitle);
        tvTitle.setTypeface(Fonts.getMuriadProRegular());
        return v;
    }

    /**
     * Nothing on the tile depends on changing data, so there is nothing to refresh.
     */
    @Override
    protected void updateDataImpl() {
    }

    private void openSocialScreen() {
        getOwner().showFragment(SocialMwFragment.class);
    }
}
