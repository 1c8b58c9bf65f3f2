/*
 * Hosts an eight-page setup wizard in which every page shares one UserRecord and reports back
 * through StartMwFragmentPageListener, which this fragment implements. All page views are stacked
 * in one FrameLayout, and onPage shows one of them at a time, so pages keep their state while the
 * user moves back and forth. The last page calls onFinish, which saves the user, stores the
 * entered weight as the start weight and pops the fragment if saving succeeded.
 */
package ru.ellenor.caloriecounter.start;

import android.view.View;
import android.widget.FrameLayout;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.utils.Utils;

public class StartMwFragment extends BaseMwFragment implements StartMwFragmentPageListener
{
    // View components
	private FrameLayout mFramePage;
	
    // Model objects
	private UserRecord mUser = new UserRecord();
	/**
	 * Indexes match the numbers that pages pass to onPage; onCreateView and onPage walk the whole
	 * array, so every slot must be filled.
	 */
	private StartMwFragmentPage mPages[] = new StartMwFragmentPage[8];
		
    // Constructor
	public StartMwFragment(MainActivity owner)
    {
        super(owner);
    	// Each page gets this fragment as its listener and the same mUser, so values set on one
    	// page are visible to the others.
    	mPages[0] = new StartMwFragmentPage0(owner); // units
    	mPages[0].setListener(this);
    	mPages[0].setUser(mUser);
    	
    	mPages[1] = new StartMwFragmentPage1(owner); // gender
    	mPages[1].setListener(this);
    	mPages[1].setUser(mUser);
    	
    	mPages[2] = new StartMwFragmentPage2(owner); // age
    	mPages[2].setListener(this);
    	mPages[2].setUser(mUser);
    	
    	mPages[3] = new StartMwFragmentPage3(owner); // height
    	mPages[3].setListener(this);
    	mPages[3].setUser(mUser);
    	
    	mPages[4] = new StartMwFragmentPage4(owner); // weight
    	mPages[4].setListener(this);
    	mPages[4].setUser(mUser);
    	
    	mPages[5] = new StartMwFragmentPage5(owner); // life way
    	mPages[5].setListener(this);
    	mPages[5].setUser(mUser);
    	
    	mPages[6] = new StartMwFragmentPage6(owner); // target weight
    	mPages[6].setListener(this);
    	mPages[6].setUser(mUser);
    	
    	mPages[7] = new StartMwFragmentPage7(owner); // notifications
    	mPages[7].setListener(this);
    	mPages[7].setUser(mUser);
    	
    }
    
    // Create view
    public View onCreateView()
    {        
        // Create view root
        View rootView = View.inflate(getOwner(), R.layout.start_mw_fragment, null);
        
        // Get view components
        mFramePage = (FrameLayout) rootView.findViewById(R.id.frame_page);
        
        // Pages are added in array order and never removed; later only their visibility changes.
        for (int i = 0; i < mPages.length; i++)
        {
        	mFramePage.addView(mPages[i].getView());
        }                
                
        onPage(0);
        return rootView;
    }

    @Override
    protected void updateDataImpl()
    {
        // Do not use this method in this class
    }

    @Override
    public void onPage(int number)
    {
        // The chosen page gets onActivate before it becomes visible, and every other page is made
        // invisible rather than gone. A number outside 0 to 7 hides all pages.
        for (int i = 0; i < mPages.length; i++)
        {
            if (i == number)
            {
                mPages[i].onActivate();
                mPages[i].getView().setVisibility(View.VISIBLE);
            }
            else
            {
                mPages[i].getView().setVisibility(View.INVISIBLE);
            }
            
            // Only the first and last pages report a screen name; pages 1 to 6 report nothing.
            if (i == number && i == 0) {
            	Utils.trackScreen(getOwner(), "StartFirst");
            }
            
            if (i == number && i == 7) {
            	Utils.trackScreen(getOwner(), "StartLast");
            }
        }        
    }

    @Override
    public void onFinish()
    {        
        // Save user
    	boolean res = mUser.save();
        
        // Save weight of user as starting weight
        SettingsRecord.setIntValue("start_weight", mUser.getWeight());
        
        // The start weight is written even when save returns false; only a successful save pops
        // the fragment, so a failed save leaves the wizard on its last page.
        if (res) {
        	getOwner().popFragment();
        } 
    }

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.start_caption);
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_NO;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}    
}
