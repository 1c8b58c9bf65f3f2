/*
 * Shows the mod settings screen: it inflates its layout, sets the title font, and switches to
 * SettingsMwFragment when the view is tapped.
 */
package ru.ellenor.caloriecounter.settings;

import android.view.View;
import android.widget.TextView;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.Fonts;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;

public class SettingsModFragment extends BaseFragment {
    public SettingsModFragment(MainActivity owner) {
        super(owner);
    }

    @Override
    public View onCreateView() {

        View view = View.inflate(getOwner(), R.layout.fragment_mod_settings, null);

        // The listener sits on the root view, so a tap anywhere on the screen that no child view
        // consumes triggers the switch.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOwner().showFragment(SettingsMwFragment.class);
            }
        });
        TextView textTitle = view.findViewById(R.id.textTitle);
        textTitle.setTypeface(Fonts.getMuriadProRegular());

        return view;
    }

    @Override
    protected void updateDataImpl() {

    }
}
