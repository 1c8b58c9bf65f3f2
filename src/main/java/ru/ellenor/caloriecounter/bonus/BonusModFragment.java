/*
 * Fragment tile that shows bonus progress and opens BonusMwFragment when tapped.
 */
package ru.ellenor.caloriecounter.bonus;

import android.view.View;
import android.widget.TextView;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.Fonts;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.Level;

/**
 * Главный фрагмент для бонусов
 */
public class BonusModFragment extends BaseFragment
{
    private TextView mBonus;

    public BonusModFragment(MainActivity owner){
        super(owner);
    }

    @Override
    public View onCreateView()
    {
        View rootView = View.inflate(getOwner(), R.layout.fragment_mod_bonus, null);
        rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity main = getOwner();
                main.showFragment(BonusMwFragment.class);
            }
        });

        mBonus = (TextView)rootView.findViewById(R.id.textBottom);
        TextView textTitle = (TextView)rootView.findViewById(R.id.textTitle);
        textTitle.setTypeface(Fonts.getMuriadProRegular());

        return rootView;
    }

    @Override
    protected void updateDataImpl() {
        int total = Bonus.getBonusTotal();
        // Shows, for example, "120 / 200" when the total is 120 and Level.getNextBonus returns
        // 200; it needs mBonus, which onCreateView sets.
        mBonus.setText((total) + " / " + Level.getNextBonus(total));
    }
}
