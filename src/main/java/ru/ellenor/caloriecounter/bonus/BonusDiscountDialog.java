/*
 * Dialog offering a purchase at the discount reached, or only confirming it when the discount is
 * 5. The constructor wires both buttons and sets the face image, and BonusDialog then sets the
 * listener and calls setDiscount before showing it.
 */
package ru.ellenor.caloriecounter.bonus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.protect.Protect;

public class BonusDiscountDialog extends Dialog
{
    private Context mContext;
    private TextView mDiscountText;
    private BonusDialogListener mListener;
    public BonusDiscountDialog(Context context){
        super(context, R.style.DialogTheme);
        mContext = context;
        setContentView(R.layout.bonus_discount_dialog);

        mDiscountText = (TextView)findViewById(R.id.text_discount);
        findViewById(R.id.button_purchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase path brings MainActivity forward with the purchase extra and does
                // not call the listener.
                dismiss();
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("purchase", true);
                mContext.startActivity(intent);
            }
        });

        findViewById(R.id.button_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Only this button reports the close to the listener.
                if (mListener != null){
                    mListener.onBonusWindowClosed();
                }
            }
        });

        Level.updateFaceImage(context, (ImageView)findViewById(R.id.image_icon));
    }

    public void setBonusDialogListener(BonusDialogListener listener){
        mListener = listener;
    }

    public void setDiscount(int discount){
        // The shown text comes from Protect, not from the argument; the argument only decides the
        // button layout.
        mDiscountText.setText(Protect.getInstance().getDiscountText(mContext));
        Protect.getInstance();
        // At discount 5 the purchase button is hidden and the remaining button is relabelled OK.
        if (discount == 5){
            findViewById(R.id.button_purchase).setVisibility(View.GONE);
            ((Button)findViewById(R.id.button_thanks)).setText(mContext.getString(R.string.button_ok));
        }
    }
}
