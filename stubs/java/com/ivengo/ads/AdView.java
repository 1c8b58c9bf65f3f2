/*
 * Stand-in for the Ivengo ads SDK (com.ivengo.ads), which no public registry serves. A plain View:
 * a solid grey banner with the word "Ad"; loadRequest reports receive and show to the listener.
 * The app never creates one (AdData.setIvengoAdView has no caller).
 */
package com.ivengo.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
    private AdViewListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xB0, 0xB0, 0xB0));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(20 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawText("Ad", getWidth() / 2f, getHeight() / 2f + mPaint.getTextSize() / 3, mPaint);
    }

    public void setAdType(AdType type) {
    }

    public void setAdViewListener(AdViewListener listener) {
        mListener = listener;
    }

    public void loadRequest(Request request) {
        if (mListener != null) {
            mListener.onAdViewReceiveAd(this);
            mListener.onAdViewShowAd(this);
        }
    }

    public void onResume() {
    }
}
