/*
 * onCreateView inflates the shared layout, stores each widget in a protected field, hides the
 * feet/inch group and routes the Back and Next buttons to the abstract onBack and onNext.
 * setListener and setUser hand every page the same listener and UserRecord. onActivate reloads the
 * page through updateData each time it is shown, and subclasses show or fill the widgets they use.
 */
package ru.ellenor.caloriecounter.start;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.UserRecord;

/**
 * Base of the wizard pages. All pages share one layout: step labels on top, one spinner or edit
 * field, and Back/Next buttons. Each page shows what it needs and hides the rest.
 */
public abstract class StartMwFragmentPage extends BaseFragment
{
    /**
     * Stays null until setListener is called.
     */
    protected StartMwFragmentPageListener mListener;
    /**
     * The UserRecord passed in through setUser; null until then.
     */
    protected UserRecord mUser;

    // View components
    protected TextView mText0, mText1, mText2, mText3, mText4, mText5, mText6, mText7;
    protected View mButtonPrev;
    protected View mButtonNext;
    protected Spinner mSpinner;
    protected EditText mEdit;
    protected View mEditFeetView;
    protected EditText mEditFeet;
    protected EditText mEditInch;

    public StartMwFragmentPage(MainActivity owner)
    {
        super(owner);
    }

    public void setListener(StartMwFragmentPageListener listener)
    {
        mListener = listener;
    }

    public void setUser(UserRecord user)
    {
        mUser = user;
    }

    /**
     * Every view field below stays null until this has run.
     */
    public View onCreateView()
    {
        View rootView = View.inflate(getOwner(), R.layout.start_mw_fragment_page, null);

        mText0 = (TextView) rootView.findViewById(R.id.text_step0);
        mText1 = (TextView) rootView.findViewById(R.id.text_step1);
        mText2 = (TextView) rootView.findViewById(R.id.text_step2);
        mText3 = (TextView) rootView.findViewById(R.id.text_step3);
        mText4 = (TextView) rootView.findViewById(R.id.text_step4);
        mText5 = (TextView) rootView.findViewById(R.id.text_step5);
        mText6 = (TextView) rootView.findViewById(R.id.text_step6);
        mText7 = (TextView) rootView.findViewById(R.id.text_step7);
        mSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        mEdit = (EditText) rootView.findViewById(R.id.edit);
        mEditFeetView = rootView.findViewById(R.id.edit_feet_view);
        mEditFeet = (EditText) rootView.findViewById(R.id.edit_feet);
        mEditInch = (EditText) rootView.findViewById(R.id.edit_inch);
        // Hidden by default, so a page that needs this group must make it visible itself.
        mEditFeetView.setVisibility(View.GONE);

        mButtonPrev = rootView.findViewById(R.id.button_prev);
        mButtonPrev.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The buttons only forward the click; what Back and Next do is decided by each
                // subclass.
                onBack();
            }
        });

        mButtonNext = rootView.findViewById(R.id.button_next);
        mButtonNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onNext();
            }
        });

        return rootView;
    }

    /**
     * Called each time the page is shown; reloads the page from the shared user and settings.
     */
    protected void onActivate()
    {
        updateData();
    }

    /**
     * Called from the Next button once the view has been built.
     */
    protected abstract void onNext();

    /**
     * Called from the Back button once the view has been built.
     */
    protected abstract void onBack();
}
