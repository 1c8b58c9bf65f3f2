/*
 * A themed dialog that shows one picture between an upper and a lower text. The constructor builds
 * the whole view, so the setters can be called right after creation; the close button and the back
 * key both simply dismiss it.
 */
package ru.ellenor.caloriecounter.bonus;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;

public class LevelItemDialog extends Dialog {

    private TextView mTextUp;
    private TextView mTextDown;
    private ImageView mImage;
    private Context mContext;

    public LevelItemDialog(Context context) {
        super(context, R.style.DialogTheme);
        mContext = context;

        this.setContentView(R.layout.level_item_dialog);
        mTextUp = (TextView) this.findViewById(R.id.text_up);
        mTextDown = (TextView) this.findViewById(R.id.text_down);
        mImage = (ImageView) this.findViewById(R.id.itemImage);

        findViewById(R.id.close).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
    }

    public void setTextUp(final String text) {
        mTextUp.setText(text);
    }

    public void setTextDown(final String text) {
        mTextDown.setText(text);
    }

    /**
     * Takes a drawable resource id and resolves it through the context given to the constructor.
     */
    public void setImage(int image) {
        mImage.setImageDrawable(mContext.getResources().getDrawable(image));
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }
}
