/*
 * Dialog that steps through a sequence of help balloons in one full-screen HelpView. Each tap on
 * the view shows the next Help's item and anchor. A tap on the last one dismisses the dialog.
 */
package ru.ellenor.caloriecounter.help;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class HelpDialog extends Dialog {
	private HelpView mHelpView;
	private Help[] mHelps;
	private int mCurHelp = 0;

	/**
	 * helps must hold at least one entry, because the first entry is shown at once.
	 */
	public HelpDialog(Context context, int style, Help[] helps) {
		super(context, style);
		mHelpView = new HelpView(context);
		mHelpView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,	ViewGroup.LayoutParams.MATCH_PARENT));

		setContentView(mHelpView);

		// Copying the array means later changes to the caller's array do not change the sequence.
		// The Help objects themselves are shared.
		mHelps = helps.clone();

		mHelpView.setHelpItem(mHelps[0].getHelpItem());
		mHelpView.setAnchorView(mHelps[0].getAnchorView());

		mHelpView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With three helps, the first two taps show the second and third, and the third
				// tap dismisses.
				if(mCurHelp < mHelps.length - 1) {
					mCurHelp++;
					mHelpView.setHelpItem(mHelps[mCurHelp].getHelpItem());
					mHelpView.setAnchorView(mHelps[mCurHelp].getAnchorView());
				} else {
					dismiss();
				}
		}});
		
		// The same style id is also used as the window animation resource.
		getWindow().getAttributes().windowAnimations = style;
	}
	
	public static class Help {
		private HelpItem mHelpItem;
		private View mAnchorView;
		public Help(HelpItem item, View view) {
			mHelpItem = item;
			mAnchorView = view;
		}
		
		public HelpItem getHelpItem() {
			return mHelpItem;
		}
		
		public View getAnchorView() {
			return mAnchorView;
		}
	}
}
