/*
 * Shows the end-of-program summary: the start weight (the "program_start_weight" setting), the
 * current weight from History, and the size of the change, labelled as a loss or a gain.
 * Constructing the dialog also starts a background statistics report through sendStat. The OK
 * button dismisses the dialog, tells the listener whether the program counts as a success, and
 * then clears the current program with setProgram(0). The listener code reads getCurProgram before
 * that reset, so the success check must stay ahead of it.
 */
package ru.ellenor.caloriecounter.programs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Hashtable;

import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.ServerApi;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.programs.model.Program;
import ru.ellenor.caloriecounter.utils.Convertor;

public class ProgramFinishDialog extends Dialog {

	public ProgramFinishDialog(Context context) {
		super(context, R.style.DialogTheme);
		setContentView(R.layout.program_finish_dialog);

		mStartWeight = (TextView) findViewById(R.id.start_weight);
		mFinalWeight = (TextView) findViewById(R.id.current_weight);
		mWeightLossLabel = (TextView) findViewById(R.id.weight_loss_label);
		mWeightLoss = (TextView) findViewById(R.id.weight_loss);

		// If the start-weight setting is missing, the current weight is used instead, so the shown
		// change is zero. The integer weights are divided by 1000 before conversion to display
		// units.
		int curWeight = History.getInstance().getCurrentWeight();
		final int startWeight = SettingsRecord.getIntValue(
				"program_start_weight", curWeight);
		final int weightLoss = startWeight - curWeight;

		mStartWeight.setText(Convertor.KgToWeight(startWeight / 1000.f) + " "
				+ Convertor.weightUnit(context));
		mFinalWeight.setText(Convertor.KgToWeight(curWeight / 1000.f) + " "
				+ Convertor.weightUnit(context));

		// Equal weights fall into the else branch, which shows a "gain" of zero. Example: start
		// 80000, current 78500 gives weightLoss 1500, shown as a loss of 1.5 before unit
		// conversion.
		if (curWeight < startWeight) {
			mWeightLossLabel.setText(R.string.weight_loss);
			mWeightLoss.setText(Convertor.KgToWeight(weightLoss / 1000.f) + " "
					+ Convertor.weightUnit(context));
		} else {
			mWeightLossLabel.setText(R.string.weight_gain);
			mWeightLoss.setText(Convertor.KgToWeight(-weightLoss / 1000.f)
					+ " " + Convertor.weightUnit(context));
		}
		
		mOkButton = (Button) findViewById(R.id.button_ok);
		mOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
				
				if (mListener != null) {
					Program program = Configuration.getInstance().getCurProgram();
					// Example: a target of 5 needs weightLoss/1000 above 4. A target of -3 (a gain
					// program) needs it below -2.4. A target of 0 or a null program always gives
					// false.
					float targetWeightLoss = program != null ? program.getHeader().getWeightLoss() : 0;
			        // Success when at least 80% of the target change was reached
			        boolean programSuccess = 
			        		program != null &&
			        		((targetWeightLoss > 0 && weightLoss/1000.f > targetWeightLoss * 0.8) || 
			        		(targetWeightLoss < 0 && weightLoss/1000.f < targetWeightLoss * 0.8));

					mListener.onProgramFinishOk(programSuccess);
				}

				// This runs even when no listener is set, so the current program is cleared on
				// every OK press.
				Configuration.getInstance().setProgram(0);
			}
			
		});

		// The report is sent when the dialog is built, not on OK, so each constructed dialog
		// reports once even if it is never confirmed.
		sendStat(startWeight, curWeight);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	/**
	 * Receives the OK press together with the computed success flag. It is called only if a
	 * listener was set before the press.
	 */
	public interface Listener {
		void onProgramFinishOk(boolean success);
	}
	
	public void sendStat(final int initialWeight, final int currentWeight) {
	    new Thread(new Runnable(){
	        @Override
	        public void run() {
	        	try
	        	{
		        	Program program = Configuration.getInstance().getCurProgram();
	        		if (program == null)
	        			return;
	        		
		        	Calendar from = Calendar.getInstance();
		        	Calendar to = Calendar.getInstance();
		        	// The counting window reaches back from now by the program's duration in days.
		        	// weigh_count is the number of weight records inside it.
		        	from.add(Calendar.DAY_OF_MONTH, -program.getHeader().getDuration());
		        			        	
		        	int weighCount = WeightRecord.getCount(from, to);
		        	
		            Hashtable<String, String> params = new Hashtable<String, String>();
		            params.put("program_id", "" + program.getHeader().getId());
		            params.put("email", SettingsRecord.getValue("sync_username", ""));
		            params.put("start_weight", "" + initialWeight / 1000.0f);
		            params.put("end_weight", "" + currentWeight / 1000.0f);
		            params.put("weigh_count", "" + weighCount);
		            // Any exception here, including a failed request, is caught and ignored, so
		            // nothing reaches the UI.
		            ServerApi.getInstance().request("programStat", params, "");
	    		}
	    		catch (Exception e)
	    		{
	    		}
	        }
	    }).start();   
	}
	
	private Button mOkButton;
	private TextView mStartWeight;
	private TextView mFinalWeight;
	private TextView mWeightLossLabel;
	private TextView mWeightLoss;
	private Listener mListener;

}
