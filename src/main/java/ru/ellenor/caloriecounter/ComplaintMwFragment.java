/*
 * Complaint screen with a back button and no help button. Send checks that the email matches the
 * address pattern and that the text is not empty; a failed check shows a toast and stops.
 * Otherwise it posts both to the "backfeed" server method behind a wait dialog. On success it
 * shows a toast and closes the screen; on error it shows a toast and stays open.
 */
package ru.ellenor.caloriecounter;

import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Hashtable;

import ru.ellenor.caloriecounter.utils.Utils;

public class ComplaintMwFragment extends BaseMwFragment
{
    private EditText mEditText;
    private EditText mEmail;
    private String mAccount;

    public ComplaintMwFragment(MainActivity main)
    {
        super(main);
    }

    @Override
    public int getLeftButton()
    {
        return LEFT_BUTTON_BACK;
    }

    @Override
    public int getRightButton()
    {
        return RIGHT_BUTTON_NO;
    }

    @Override
    public String getCaption()
    {
        return getOwner().getString(R.string.complaint_caption);
    }

    @Override
    public View onCreateView()
    {
        View view = View.inflate(getOwner(), R.layout.complaint_mw_fragment, null);
        
        mEditText = (EditText)view.findViewById(R.id.edit_text);
        mEmail = (EditText)view.findViewById(R.id.email);
        // Always empty here, so the google_id parameter is sent as an empty string.
        mAccount = "";

        final Button sendButton = (Button)view.findViewById(R.id.button_send);
        
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Both inputs are trimmed first, so a message of only spaces fails the empty check
                // and the email is matched without surrounding blanks.
                String emailStr = mEmail.getText().toString().trim();
                String textStr = mEditText.getText().toString().trim();
                
                if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches())
                {
                    Toast.makeText(getOwner(), getOwner().getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                    return; 
                }                
                
                if (textStr.length() == 0)
                {
                    Toast.makeText(getOwner(), getOwner().getString(R.string.empty_text), Toast.LENGTH_LONG).show();
                    return; 
                }
                
                share(emailStr, textStr);
            }
        });

        return view;
    }

    
    private void share(String email, String comment)
    {
        ServerApi api = ServerApi.getInstance();
        
        Hashtable<String, String> params = new Hashtable<String, String>();        
        params.put("email", email);         
        params.put("comment", comment);
        params.put("google_id", mAccount);
        
        // The secret is computed from the email followed by the comment, the same two values
        // placed in params.
        String secret = api.getSecret(email + comment);
        
        api.requestWithWaitDialog(getOwner(), "backfeed", params, secret, new ServerApi.ServerApiListener()
        {
            @Override
            public void onError(int error_code, String error_message)
            {
                Toast.makeText(getOwner(), getOwner().getString(R.string.complaint_error), Toast.LENGTH_LONG).show();
            }
            
            @Override
            public void onCompleted(Hashtable<String, String> result)
            {
                Toast.makeText(getOwner(), getOwner().getString(R.string.complaint_sent), Toast.LENGTH_LONG).show();
                // The screen is closed only on success, so after an error the user's input stays
                // in place for a retry.
                getOwner().popFragment();
            }
        });
    }

    @Override
    public void onOpen()
    {
        Utils.trackScreen(getOwner(), "Complaint");
    }
    
    @Override
    protected void updateDataImpl()
    {
    }
}
