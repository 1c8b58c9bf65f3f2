/*
 * A spinner that, when clicked, opens a themed dialog instead of the standard dropdown. The dialog
 * lists the adapter's drop-down views. Tapping a row's text selects that position and closes the
 * dialog.
 */
package ru.ellenor.caloriecounter;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class DialogSpinner extends Spinner {
    public DialogSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true to report the click as handled, without calling the superclass.
     */
    @Override
    public boolean performClick() {
        new SpinnerDialog(this).show();
        return true;
    }

    private static class SpinnerDialog extends Dialog {
        private DialogSpinner mSpinner;

        SpinnerDialog(DialogSpinner spinner) {
            super(spinner.getContext(), R.style.DialogTheme);
            mSpinner = spinner;

            setContentView(R.layout.base_spinner_dialog);

            LinearLayout d = (LinearLayout)findViewById(R.id.list);

            SpinnerAdapter a = spinner.getAdapter();
            for(int i = 0; i < a.getCount(); i++) {
                // Each row's view is built fresh with a null convert view and must contain an
                // `R.id.text` child for the click listener.
                View v =  a.getDropDownView(i, null, d);

                final int pos = i;
                v.findViewById(R.id.text).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSpinner.setSelection(pos);
                        dismiss();
                    }
                });

                d.addView(v);

                // Separators go only between rows, so 3 items get 2 white one-pixel lines.
                if (i < a.getCount() - 1) {
                    View sep = new View(getContext());
                    sep.setBackgroundColor(0xffffffff);
                    sep.setLayoutParams(
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, 1
                            )
                    );
                    d.addView(sep);
                }
            }
        }
    }
}
