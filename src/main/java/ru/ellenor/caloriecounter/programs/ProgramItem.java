/*
 * A list row for one program header, built by inflating program_item into this FrameLayout.
 * setProgram fills the name, the duration with a day word form, the weight loss in the user's
 * units and the popularity, and shows a lock icon for priced programs unless access is unlocked.
 * setRecommendView reuses the same row as a "recommend a diet / contact us" entry.
 */
package ru.ellenor.caloriecounter.programs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.TintedDrawable;
import ru.ellenor.caloriecounter.programs.model.ProgramHeader;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.utils.Convertor;
import ru.ellenor.caloriecounter.utils.Utils;

public class ProgramItem extends FrameLayout {

	private void inflateView(Context context) {
		View v = View.inflate(context, R.layout.program_item, null);

		mName = (TextView) v.findViewById(R.id.name);
		mDuration = (TextView) v.findViewById(R.id.duration);
		mWeight = (TextView) v.findViewById(R.id.weight);
		mPopularity = (TextView) v.findViewById(R.id.popularity);
		mRating = (TextView) v.findViewById(R.id.rating);
		// The rating view is always hidden; setProgram never fills it.
		mRating.setVisibility(View.GONE);
		mLock = (ImageView) v.findViewById(R.id.lock);

		addView(v);
	}

	public ProgramItem(Context context) {
		super(context);

		inflateView(context);
	}

	public ProgramItem(Context context, AttributeSet attributes) {
		super(context, attributes);

		inflateView(context);
	}

	public void setProgram(ProgramHeader header) {
		mName.setText(header.getName());
		// Utils.getCase picks one of the day1, day2 or dayN strings from the number's text, so the
		// unit word agrees with the count.
		mDuration.setText(getContext().getString(R.string.duration) + " "
				+ header.getDuration() + " "
				+ Utils.getCase("" + header.getDuration(), getContext().getString(R.string.day1),
						getContext().getString(R.string.day2), getContext().getString(R.string.dayN)));
		mWeight.setText(getContext().getString(R.string.weight_loss) + " "
				+ String.format("%1$.1f", Convertor.KgToWeight(header.getWeightLoss())) + " "
				+ Convertor.weightUnit(getContext()));
		// A popularity of zero or less is shown as a "*new*" marker instead of a number.
		String popStr = header.getPopularity() <= 0 ?
			"*" + getContext().getString(R.string.str_new) + "*" :
			"" + header.getPopularity();
		mPopularity.setText(getContext().getString(R.string.popularity) + " " + popStr);

		// The lock starts as "price > 0" and is lifted if the purchase is confirmed or pro
		// features are free. If isPurchased throws NoInternetException, the free-features check is
		// skipped and the price decision stands.
		boolean lock = header.getPrice() > 0;
		try {
			if (Protect.getInstance().isPurchased(getContext()) || Logic.getInstance().proFeaturesFree())
				lock = false;
		} catch(Protect.NoInternetException e) {}
		// INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
		mLock.setVisibility(lock ? VISIBLE : INVISIBLE);
		mLock.setImageDrawable(TintedDrawable.getTintedDrawable(getContext(),
				getContext().getResources().getDrawable(R.drawable.mask_icon_lock),
				R.color.bg_detail));
	}
	
	/**
	 * The lock icon is not touched here, so it keeps whatever state it had from an earlier
	 * setProgram or from the layout.
	 */
	public void setRecommendView() {
		mName.setText(getContext().getString(R.string.recommend_diet));
		mDuration.setText(null);
		mWeight.setText(null);
		mPopularity.setText(getContext().getString(R.string.contact_us));   
	}

	private ImageView mLock;
	private TextView mName;
	private TextView mDuration;
	private TextView mWeight;
	private TextView mPopularity;
	private TextView mRating;
}
