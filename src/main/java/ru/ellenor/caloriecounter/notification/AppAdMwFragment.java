/*
 * Shows a screen inviting the user to install another app. Its layout has cancel and get buttons,
 * and both pop this fragment from the owner. The get button then opens the address held in the
 * recipe_calendar_url string resource through an ACTION_VIEW intent. The screen holds no data of
 * its own.
 */
package ru.ellenor.caloriecounter.notification;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;

/**
 * Фрагмент для приглашения к установке другого приложения
 */
public class AppAdMwFragment extends BaseMwFragment {

	public AppAdMwFragment(MainActivity owner) {
		super(owner);
	}

	/**
	 * Left empty because no field of this screen depends on changing data.
	 */
	@Override
	protected void updateDataImpl() {
	}

	@Override
	public View onCreateView() {
		mView = View.inflate(getOwner(), R.layout.app_ad_mw_fragment, null);

		((Button) mView.findViewById(R.id.button_cancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getOwner().popFragment();
					}
				});

		((Button) mView.findViewById(R.id.button_get))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The fragment is removed before the viewer starts, so it is already gone
						// from the owner's stack when the user returns.
						getOwner().popFragment();
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(
								getOwner().getString(R.string.recipe_calendar_url)));
						
						getOwner().startActivity(intent);
					}
				});
		
		return (mView);
	}

	@Override
	public String getCaption() {
		return (getOwner().getString(R.string.get_app_title));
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
