/*
 * Shows a payment dialog with a per-device order number and the price, and lets the user pay on an
 * external page in the browser and then check whether the payment went through. The constructor
 * builds the order number from the MD5 digests of the IMEI and the account and reads the price
 * from Protect, so it throws when either digest is missing. The check button asks Protect off the
 * UI thread. On success it dismisses the dialog, calls the Listener if one was set, and shows a
 * success dialog.
 */
package ru.ellenor.caloriecounter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;

import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.utils.NotifyDialog;

public class RobokassaDialog extends Dialog  {
    /**
     * Callback for a confirmed payment. It runs on the UI thread from onPostExecute, right after
     * the dialog is dismissed.
     */
    public interface Listener {
        void onPaid();
    }
    private TextView mCode;
    private TextView mSum;
    private String mOrderNumber;
    private String mAmount;
    private Listener mListener;

    public RobokassaDialog(Context context) throws Exception {
        super(context, R.style.DialogTheme);

        setContentView(R.layout.dialog_robokassa);
        mCode = (TextView)findViewById(R.id.order_number);
        mSum = (TextView)findViewById(R.id.sum);

        // The order number is built once and kept in mOrderNumber, so the code shown on screen and
        // the one put in the payment URL always match.
        mOrderNumber = orderNumber();
        mAmount = Protect.getInstance().getPriceText(getContext());
        mCode.setText(mOrderNumber);
        mSum.setText(mAmount);

        findViewById(R.id.button_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records when the user left for payment, in seconds since the epoch, under
                // external_payment_time.
                SettingsRecord.setIntValue("external_payment_time", (int) (Calendar.getInstance().getTimeInMillis() / 1000));
                // The order number is formatted into the URL string resource.
                String url = getContext().getString(R.string.robokassa_url, mOrderNumber);
                Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( url ) );
                getContext().startActivity( browse );
            }
        });
        findViewById(R.id.button_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AsyncTask<Void, Void, Void>() {
                    // Both flags are set in doInBackground and read in onPostExecute. A
                    // NoInternetException leaves purchased false and sets error.
                    volatile boolean error = false;
                    volatile boolean purchased = false;

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            // Reset the cached purchase state so it is checked again
                            SettingsRecord.setIntValue("purchased", -1);
                            purchased = Protect.getInstance().isPurchased(getContext());
                        } catch (Protect.NoInternetException e) {
                            error = true;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        // A connection failure wins over the other outcomes: a toast is shown and
                        // the dialog stays open for another check.
                        if(error) {
                            Toast.makeText(getContext(), getContext().getString(R.string.error_noconnection), Toast.LENGTH_LONG).show();
                        }
                        else if(purchased) {
                            dismiss();
                            if(mListener!=null)
                                mListener.onPaid();
                            new PurchaseSuccessDialog(getContext()).show();
                        }
                        else {
                            NotifyDialog dlg = new NotifyDialog(getContext());
                            dlg.setText(getContext().getString(R.string.not_paid));
                            dlg.show();
                        }
                    }
                }.execute();
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * XORs byte by byte over the length of s1. s2 must be at least as long, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte[] xorStrings(byte[] s1, byte[] s2) {
        byte[] res = new byte[s1.length];
        for (int i = 0; i < s1.length; ++i)
            res[i] = (byte)(s1[i] ^ s2[i]);
        return res;
    }

    /**
     * Reads the bytes as an unsigned big-endian number, with the 0xFF mask stopping sign
     * extension. Four bytes give at most 4294967295, which has ten digits.
     */
    private long getNumber(byte[] data) {
        long res = 0;

        for (int i = 0; i < data.length; ++i)
            res = (res << 8) | (int)(data[i] & 0xFF);
        return res;
    }

    private String orderNumber() throws Exception {
        String imei = Protect.getInstance().getIMEI();
        String account = Protect.getInstance().getAccount();
        byte[] md5_imei = ServerApi.getInstance().md5Safe(imei);
        byte[] md5_account = ServerApi.getInstance().md5Safe(account);
        if(md5_imei == null || md5_account == null)
            throw new Exception("No MD5!");
        // MD5 digests are always 16 bytes, so both inputs have the same length. The result is then
        // folded into one 4-byte word by XORing its four quarters.
        byte[] hash = xorStrings(md5_imei, md5_account);
        byte[] h1 = Arrays.copyOfRange(hash, 0, 4);
        byte[] h2 = Arrays.copyOfRange(hash, 4, 8);
        byte[] h3 = Arrays.copyOfRange(hash, 8, 12);
        byte[] h4 = Arrays.copyOfRange(hash, 12, 16);

        long num = getNumber(xorStrings(xorStrings(xorStrings(h1, h2), h3), h4));
        String str = "" + num;
        String sub = "";
        // The inserted digit encodes the discount level: 2 and 3 map to themselves, 4 and 5 share
        // 4, and anything else gives 1.
        switch(Protect.getInstance().getDiscount(getContext())) {
            case 2:
                sub = "2";
                break;
            case 3:
                sub = "3";
                break;
            case 4:
            case 5:
                sub = "4";
                break;
            default:
                sub = "1";
                break;

        }
        // Left-pads to ten digits, then inserts the discount digit after the third, so the result
        // is eleven characters. For num 12345 and digit 1, 0000012345 becomes 00010012345.
        while(str.length() < 10)
            str = "0" + str;
        return str.substring(0, 3)+sub+str.substring(3);
    }
}
