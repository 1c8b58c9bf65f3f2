/*
 * Detail screen for one program. setProgram loads a ProgramHeader by id from the History database,
 * and updateData then fills the text views and decides whether the program is locked. The schedule
 * button loads the full Program and opens ProgramPlanMwFragment. The start button either opens the
 * purchase screen or asks for confirmation. After confirmation it runs ProgramsLoader.startProgram
 * in the background behind a spinner and then pops two fragments. onCreateView must have run
 * before setProgram, because updateDataImpl writes into its views.
 */
package ru.ellenor.caloriecounter.programs;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.PurchaseMwFragment;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.programs.model.Program;
import ru.ellenor.caloriecounter.programs.model.ProgramHeader;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.utils.ConfirmDialog;
import ru.ellenor.caloriecounter.utils.Convertor;
import ru.ellenor.caloriecounter.utils.ObjectNotFoundException;
import ru.ellenor.caloriecounter.utils.Utils;

public class ProgramMwFragment extends BaseMwFragment {

	public ProgramMwFragment(MainActivity owner) {
		super(owner);
	}

	@Override
	public View onCreateView() {
		View v = View.inflate(getOwner(), R.layout.program_mw_fragment, null);
		mName = (TextView) v.findViewById(R.id.name);
		mDuration = (TextView) v.findViewById(R.id.duration);
		mWeightLoss = (TextView) v.findViewById(R.id.weight_loss);
		mPopularity = (TextView) v.findViewById(R.id.popularity);
		mDescription = (TextView) v.findViewById(R.id.description);
		mForPro = (TextView) v.findViewById(R.id.for_pro);

		Button shedule = (Button) v.findViewById(R.id.schedule);
		shedule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The full Program, with its days, is loaded only on click. mProgram must
					// already be set by setProgram.
					Program program = new Program(History
							.getInstance().getDatabase(), mProgram.getId());
					// showFragment returns the shown instance, and the program is passed to it
					// after it is shown. ProgramPlanMwFragment needs its view created before
					// setProgram.
					ProgramPlanMwFragment fr = (ProgramPlanMwFragment) getOwner()
							.showFragment(
									ProgramPlanMwFragment.class);
					fr.setProgram(program);
				} catch (ObjectNotFoundException e) {
					Toast.makeText(getOwner(),
							"Program not found: id " + mProgram.getId(),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		mStartButton = (Button) v.findViewById(R.id.start);
		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mLocked is set in updateDataImpl; until a program has been shown it stays false.
				if (mLocked) {
					PurchaseMwFragment purchaseMwFragment = (PurchaseMwFragment) getOwner()
							.showFragment(PurchaseMwFragment.class);
					purchaseMwFragment.setReferer("Program");
				} else {
					final ConfirmDialog dialog = new ConfirmDialog(getOwner());
					dialog.setText(getOwner().getString(
							R.string.start_program_confirm));
					dialog.setListener(new ConfirmDialog.Listener() {

						@Override
						public void onConfirmDialogOk() {
							// The spinner is not cancelable, so the user cannot leave while the
							// program is being started.
							final ProgressDialog spinner = new ProgressDialog(
									getOwner());
							spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
							spinner.setMessage(getOwner().getString(
									R.string.loading));
							spinner.setCancelable(false);
							spinner.show();

							new AsyncTask<Void, Void, Void>() {

								@Override
								protected Void doInBackground(Void... params) {
									// The header id is a long and is narrowed to int here.
									ProgramsLoader.startProgram(
											(int) mProgram.getId());
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									try {
										// dismiss can throw IllegalArgumentException when the
										// spinner's window is no longer attached; that case is
										// ignored so the remaining steps still run.
										spinner.dismiss();
									} catch (IllegalArgumentException e) {
									}
									dialog.dismiss();
									// Removes two fragments from the owner's stack after the
									// program has started.
									getOwner().popFragment(2);
								}

							}.execute();
						}

						@Override
						public void onConfirmDialogCancel() {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});
		return v;
	}

	@Override
	protected void updateDataImpl() {
		// Guards calls to updateData made before a program has been set.
		if (mProgram == null)
			return;

		mName.setText(mProgram.getName());
		mDuration.setText(mProgram.getDuration() + " "
				+ Utils.getCase("" + mProgram.getDuration(),
						getOwner().getString(R.string.day1),
						getOwner().getString(R.string.day2),
						getOwner().getString(R.string.dayN)));
		mWeightLoss.setText(String.format("%1$.1f",
				Convertor.KgToWeight(mProgram.getWeightLoss())) + " "
				+ Convertor.weightUnit(getOwner()));
		mPopularity.setText("" + mProgram.getPopularity());
		// The description is stored as HTML and rendered through Html.fromHtml.
		mDescription.setText(Html.fromHtml(mProgram.getDescription()));
		// Same lock rule as ProgramItem: a price above zero locks, unless the purchase is
		// confirmed or pro features are free. On NoInternetException the price decision stands.
		mLocked = mProgram.getPrice() > 0;
		try {
			if (Protect.getInstance().isPurchased(getOwner())
					|| Logic.getInstance().proFeaturesFree())
				mLocked = false;
		} catch(Protect.NoInternetException e) {}
		if (mLocked) {
			mStartButton.setText(getOwner().getString(
					R.string.button_purchase));
			mForPro.setVisibility(View.VISIBLE);
		} else {
			mStartButton.setText(getOwner().getString(
					R.string.start));
			mForPro.setVisibility(View.GONE);
		}
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.program_description);
	}

	@Override
	public void onOpen() {
        Utils.trackScreen(getOwner(), "ProgramDetails");
	}

	/**
	 * If the id is not found, a toast is shown and any previously loaded header stays in mProgram.
	 */
	public void setProgram(long programId) {
		try {
			mProgram = new ProgramHeader(History.getInstance()
					.getDatabase(), programId);
			updateData();
		} catch (ObjectNotFoundException e) {
			Toast.makeText(getOwner(),
					"Program not found: id " + programId,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	private Button mStartButton;
	private boolean mLocked = false;
	private TextView mName;
	private TextView mDuration;
	private TextView mWeightLoss;
	private TextView mPopularity;
	private TextView mDescription;
	private TextView mForPro;

	private ProgramHeader mProgram;

}
