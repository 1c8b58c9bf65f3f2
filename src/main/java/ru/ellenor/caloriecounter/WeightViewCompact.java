/*
 * Compact variant of the weight editor that inflates its own layout and uses the same ids and
 * logic. It holds a weight scaled by 1000 and edits it through a text field and four step buttons.
 * All changes go through setWeightInt, which clamps the value to the configured range and reports
 * it to the listener. updateEditWeight then shows the value with one decimal. Typed text is parsed
 * back through the same clamp, and the field is only rewritten when the text does not parse.
 */
package ru.ellenor.caloriecounter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Locale;

/**
 * Компактное отображение веса
 */
public class WeightViewCompact extends FrameLayout
{
    /**
     * Weight scaled by 1000; the field shows 68000 as "68.0".
     */
    private int mWeight;
    private WeightViewListener mListener;

    /**
     * Both bounds default to 0, so any weight set before setWeightRange ends up as 0.
     */
    private int mMinWeight;
    private int mMaxWeight;

    private View mRootLayout;

    private EditText mEditWeight;
    private Button mButtonIncBig;
    private Button mButtonDecBig;
    private Button mButtonIncSmall;
    private Button mButtonDecSmall;
    /**
     * Step sizes in scaled units; at their default of 0 the buttons have no effect.
     */
    private int mDeltaBig;
    private int mDeltaSmall;

    /**
     * Устанавливаем лиенер
     */
    public void setListener(WeightViewListener listener)
    {
        mListener = listener;
    }

    /**
     * Устанавливаем границы веса
     */
    public void setWeightRange(int minWeight, int maxWeight)
    {
        mMinWeight = minWeight;
        mMaxWeight = maxWeight;
        // Clamps the existing weight into the new bounds and redraws the field; 30000 with a range
        // of 40000 to 80000 becomes 40000.
        setWeight(mWeight);
    }

    /**
     * Устанавливаем дельты шагов
     */
    public void setDelta(int deltaBig, int deltaSmall)
    {
        mDeltaBig = deltaBig;
        mDeltaSmall = deltaSmall;
    }

    /**
     * Устанавливаем тексты на кнопках инкремента и декремента веса
     * @param incSmallText - тест на кнопке малого инкремента
     * @param decSmallText - тест на кнопке малого декремента веса
     * @param incBigText - тест на кнопке большого инкремента веса
     * @param decBigText - тест на кнопке большого декремента веса
     */
    public void setButtonsText(String incSmallText, String decSmallText, String incBigText, String decBigText)
    {
        // The buttons exist from construction onward, because each constructor calls inflate.
        mButtonIncSmall.setText(incSmallText);
        mButtonDecSmall.setText(decSmallText);
        mButtonIncBig.setText(incBigText);
        mButtonDecBig.setText(decBigText);
    }

    /**
     * Устанавливаем вес
     */
    public void setWeight(int weight)
    {
        setWeightInt(weight);
        // The field update also re-enters the text watcher, so the listener may hear the value a
        // second time.
        updateEditWeight();
    }

    /**
     * Устанавливаем вес без обновления строки редактирования
     * @param weight
     */
    private void setWeightInt(int weight)
    {
        if (weight < mMinWeight){
            mWeight = mMinWeight;
        }
        else
            if (weight > mMaxWeight){
                mWeight = mMaxWeight;
            }
            else
            {
                mWeight = weight;
            }

        // Fires on every call, changed or not.
        if (mListener != null)
            mListener.weightDidChange(mWeight);
    }

    /**
     * Обновляем строку редактирования
     */
    private void updateEditWeight()
    {
        if (mEditWeight != null){
            // Shows mWeight divided by 1000 with one decimal and a dot separator; 68250 is shown
            // as "68.3", because the format rounds.
            mEditWeight.setText(String.format(Locale.US,"%.1f", (float) mWeight/1000.0f).replace(',', '.'));
        }
    }

    public void inflate(Context context){
        mRootLayout = View.inflate(context, R.layout.base_view_weight_compact, null);

        mButtonIncSmall = (Button)mRootLayout.findViewById(R.id.button_inc_small);
        mButtonIncSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamping makes presses at a bound leave the weight there.
                setWeightInt(mWeight + mDeltaSmall);
                updateEditWeight();
            }
        });

        mButtonDecSmall = (Button)mRootLayout.findViewById(R.id.button_dec_small);
        mButtonDecSmall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setWeightInt(mWeight - mDeltaSmall);
                updateEditWeight();
            }
        });

        mButtonIncBig = (Button)mRootLayout.findViewById(R.id.button_inc_big);
        mButtonIncBig.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setWeightInt(mWeight + mDeltaBig);
                updateEditWeight();
            }
        });

        mButtonDecBig = (Button)mRootLayout.findViewById(R.id.button_dec_big);
        mButtonDecBig.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setWeightInt(mWeight - mDeltaBig);
                updateEditWeight();
            }
        });

        mEditWeight = (EditText)mRootLayout.findViewById(R.id.edit_weight);
        mEditWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // An empty field leaves the last weight untouched.
                if (value == null || value.length() == 0){
                    return;
                }
                // A comma is turned into a dot, so "68,5" parses as 68.5 and is stored as 68500.
                value = value.replace(",", ".");
                try {
                    // Only the stored weight changes here, so the typed text stays on screen even
                    // if the value was clamped.
                    setWeightInt((int)(Float.parseFloat(value) * 1000.0f));
                }
                catch(Exception e){
                    // On bad input the field is reset to the current weight, which triggers this
                    // watcher again with text that parses.
                    updateEditWeight();
                }
            }
        });

        // The inflated layout was created without a parent and becomes visible only once it is
        // added here.
        addView(mRootLayout);
    }

    public WeightViewCompact(Context context) {
        super(context);
        // Inflating in the constructor lets the public setters touch the buttons and the field
        // without null checks.
        inflate(context);
    }

    public WeightViewCompact(Context context, AttributeSet attrs){
        super(context, attrs);
        inflate(context);
    }

    public WeightViewCompact(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        inflate(context);
    }
}
