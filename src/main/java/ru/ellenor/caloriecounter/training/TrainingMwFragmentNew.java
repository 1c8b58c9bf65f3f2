/*
 * Form for creating or editing a training's name and energy value, optionally saving it locally
 * and sending it to the server. updateDataImpl clears the form for a new entry, while setTraining
 * fills it from an existing training, forces saving on, locks the website option off and shows
 * delete only for custom trainings. The ready button validates input, builds a training from a
 * clone of the source or a new one, saves it and notifies the Listener when saving is on, and then
 * either sends it to the server or closes the screen. The delete button asks for confirmation in a
 * dialog, removes the training and reports its ID.
 */
package ru.ellenor.caloriecounter.training;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Hashtable;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.ServerApi;
import ru.ellenor.caloriecounter.model.Training;
import ru.ellenor.caloriecounter.utils.Utils;

public class TrainingMwFragmentNew extends BaseMwFragment {

	private EditText mNameEdit;

	private EditText mValueEdit;

	/**
	 * Optional callback; each call site checks it for null.
	 */
	private Listener mListener;

	/**
	 * Mirrors the save checkbox through its change listener, which also runs when setChecked
	 * changes the state, so updateDataImpl and setTraining keep this field in step.
	 */
	private boolean mCurSave = true;

	private boolean mCurWebsite = true;

	private Button mReadyButton;

	private Button mDeleteButton;

	private CheckBox mSaveBox;

	private CheckBox mWebsiteBox;

	private Training mTraining;

	public TrainingMwFragmentNew(MainActivity owner) {
		super(owner);
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.new_training);
	}

	@Override
	public View onCreateView() {
		View view = View.inflate(getOwner(), R.layout.training_mw_fragment_new,
				null);

		mNameEdit = (EditText) view.findViewById(R.id.name);
		mValueEdit = (EditText) view.findViewById(R.id.value);

		mSaveBox = (CheckBox) view.findViewById(R.id.save);
		mSaveBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mCurSave = isChecked;
			}
		});

		mWebsiteBox = (CheckBox) view.findViewById(R.id.site);
		mWebsiteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mCurWebsite = isChecked;
			}
		});

		mReadyButton = (Button) view.findViewById(R.id.button_ready);
		mReadyButton.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getOwner());

				// Empty or unparsable input yields -1, which fails the range check below.
				float value = 0.f;
				try {
					value = Float.parseFloat(mValueEdit.getText().toString());
				} catch (NumberFormatException e) {
					value = -1.f;
				}

				// Accepted values run from 0 to 100 inclusive, e.g. 12.5 passes while 150 or an
				// empty field fails.
				boolean isError = (value < 0.f || value > 100f);

				String name = mNameEdit.getText().toString();

				// A name made only of spaces counts as empty.
				isError = isError || name.trim().equals("");

				if (isError) {
					builder.setTitle(getOwner().getString(R.string.error));
					builder.setMessage(getOwner().getString(
							R.string.new_training_error));
					builder.setPositiveButton(getOwner().getString(
							R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					builder.show();

					return;
				}

				Training training;
				if (mTraining != null)
					training = mTraining.clone(getOwner());
				else
					training = new Training(getOwner());
				training.setName(name);
				training.setEnergy(value);

				if (mCurSave) {
					// A new custom ID is assigned only when there is no source training or its ID
					// is not positive; otherwise no ID is set here.
					if (mTraining == null || mTraining.getID() <= 0) {
						training.setID(Training.getNextCustomTrainingID());
					}
					training.setUserChanged(true);
					training.save();

					Configuration.getInstance().addTrainingToList(training);

					if (mListener != null)
						mListener.onTrainingUpdated();
				}

				if (mCurWebsite) {
					ServerApi serverApi = ServerApi.getInstance();

					Hashtable<String, String> params = new Hashtable<String, String>();
					params.put("training", name);
					// The value is sent as its float string, e.g. 12.5f becomes "12.5".
					params.put("value", value + "");

					String secret = serverApi.getSecret(name);

					// The screen closes only when the request completes; on error a toast is shown
					// and the form stays open, with any local save already done.
					serverApi.requestWithWaitDialog(getOwner(), "training",
							params, secret, new ServerApi.ServerApiListener() {

								@Override
								public void onError(int errorCode,
										String errorMsg) {
									Toast.makeText(
											getOwner(),
											getOwner()
													.getString(
															R.string.new_dish_site_error),
											Toast.LENGTH_LONG).show();
								}

								@Override
								public void onCompleted(
										Hashtable<String, String> values) {
									Toast.makeText(
											getOwner(),
											getOwner()
													.getString(
															R.string.new_training_sent),
											Toast.LENGTH_LONG).show();

									getOwner().popFragment();
								}
							});
				} else {
					// Without sending, the screen closes at once whether or not saving was on.
					getOwner().popFragment();
				}
			}
		});

		mDeleteButton = (Button) view.findViewById(R.id.button_delete);
		mDeleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(getOwner(),
						R.style.DialogTheme);
				dialog.setContentView(R.layout.training_dialog_remove);
				dialog.findViewById(R.id.button_ok).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Reachable only after setTraining with a custom training, since
								// only then is the delete button visible; the ID given to the
								// listener is read after removal.
								mTraining.remove();
								Configuration.getInstance().removeTrainingFromList(
										mTraining);

								if (mListener != null)
									mListener.onTrainingDeleted(mTraining.getID());

								dialog.dismiss();

								getOwner().popFragment();
							}
						});
				dialog.findViewById(R.id.button_cancel).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {

								dialog.dismiss();
							}
						});
				TextView message = (TextView) dialog
						.findViewById(R.id.text_message);
				message.setText(R.string.training_message_remove);
				dialog.show();
			}
		});

		return view;
	}

	@Override
	protected void updateDataImpl() {
		// Resets to a blank new-training form with both options checked and enabled and delete
		// hidden; mTraining is not cleared here, resetTraining does that.
		mNameEdit.setText("");
		mValueEdit.setText("");
		mSaveBox.setChecked(true);
		mSaveBox.setEnabled(true);
		mWebsiteBox.setChecked(true);
		mWebsiteBox.setEnabled(true);
		mDeleteButton.setVisibility(View.GONE);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Requires onCreateView to have run, since it writes to the form widgets directly.
	 */
	public void setTraining(Training training) {
		mTraining = training;

		mNameEdit.setText(mTraining.getName());
		mValueEdit.setText(mTraining.getEnergy() + "");
		// An edited training is always saved locally and never sent to the server, so both options
		// are locked.
		mSaveBox.setChecked(true);
		mSaveBox.setEnabled(false);
		mWebsiteBox.setChecked(false);
		mWebsiteBox.setEnabled(false);

		if (mTraining.isCustom()) {
			mDeleteButton.setVisibility(View.VISIBLE);
		} else {
			mDeleteButton.setVisibility(View.GONE);
		}
	}

	public void resetTraining() {
		mTraining = null;
		updateData();
	}

	public static interface Listener {
		public void onTrainingUpdated();

		public void onTrainingDeleted(long trainingId);
	}

	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "TrainingNew");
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
