/*
 * A tile that inflates fragment_mod_shop, sets the title's typeface and opens ShopMwFragment when
 * tapped anywhere.
 */
package ru.ellenor.caloriecounter.shop;

import android.view.View;
import android.widget.TextView;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.Fonts;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;

public class ShopModFragment extends BaseFragment {

	public ShopModFragment(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected void updateDataImpl() {
	}

	@Override
	public View onCreateView() {
		View root = View.inflate(getOwner(), R.layout.fragment_mod_shop, null);
		// The listener sits on the root view, so a tap anywhere on the tile opens the shop.
		root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getOwner().showFragment(ShopMwFragment.class);
			}
		});
		((TextView)root.findViewById(R.id.textTitle)).setTypeface(Fonts.getMuriadProRegular());
		return root;
	}

}
