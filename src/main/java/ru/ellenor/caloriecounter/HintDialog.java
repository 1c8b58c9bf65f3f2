/*
 * Abstract base for a themed dialog that lists hint items, with a use button and an another
 * button. The constructor wires both buttons and then calls initList. That call happens inside the
 * super constructor, so subclass fields still hold their default values when initList runs. Use
 * dismisses the dialog and passes getHint's list to the listener, if one is set. Another asks the
 * subclass to load a fresh hint.
 */
package ru.ellenor.caloriecounter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

public abstract class HintDialog extends Dialog {
	
	public interface Listener {
		void onHintDialogUse(List<?> data);
	}
	
	protected ListView mList;
	protected Button mUseButton;
	protected Button mAnotherButton;
	protected Listener mListener;
	/**
	 * The meal index the food subclass reads when it picks a dish.
	 */
	protected int mEating;
	protected View mView;
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	public HintDialog(Context context) {
		super(context, R.style.DialogTheme);
		
		setContentView(R.layout.hint_dialog);

		mList = (ListView)findViewById(R.id.list);
		
		mUseButton = (Button)findViewById(R.id.use);
		mUseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HintDialog.this.dismiss();
				if(mListener != null) {
					mListener.onHintDialogUse(getHint());
				}
			}
		});
		
		mAnotherButton = (Button)findViewById(R.id.another);
		mAnotherButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getAnotherHint();
			}
		});
		
		initList();
	}
	
	/**
	 * The result reports whether a hint was loaded. The another-button handler ignores it.
	 */
	abstract protected boolean getAnotherHint();
	
	abstract protected List<?> getHint();
	
	abstract protected void initList();

}
