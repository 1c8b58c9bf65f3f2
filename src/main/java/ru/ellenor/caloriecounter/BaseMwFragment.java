/*
 * Adds a title-bar contract to the lazy-view base: each screen reports its caption and its left
 * and right button codes. The left button pops the screen by default. showStartHelpDelayed waits
 * 500 ms on a worker thread, then runs showStartHelp on the Handler's thread, but only if this
 * screen is still on top and no bonus dialog is open.
 */
package ru.ellenor.caloriecounter;

import android.os.Handler;
import android.os.Message;

import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.help.HelpDialog;

public abstract class BaseMwFragment extends BaseFragment
{
    /**
     * Codes returned by getLeftButton and getRightButton; each side numbers its codes from 0 for
     * no button.
     */
    public static final int LEFT_BUTTON_NO = 0;    
    public static final int LEFT_BUTTON_MENU = LEFT_BUTTON_NO + 1;    
    public static final int LEFT_BUTTON_BACK = LEFT_BUTTON_NO + 2;    

    public static final int RIGHT_BUTTON_NO = 0;
    public static final int RIGHT_BUTTON_HELP = RIGHT_BUTTON_NO + 1;    
    
    public BaseMwFragment(MainActivity main)
    {
        super(main);
    }

    abstract public int getLeftButton();
    abstract public int getRightButton();
    abstract public String getCaption();
    
    public void onLeftButtonClick()
    {
        getOwner().popFragment();
    }

    public HelpDialog.Help[] getHelps()
    {
        return null;
    }
    
    public void onOpen()
    {            
    }
    
    public void onClose()
    { 
    }
    
    protected void showStartHelp()
    {
    }
    
    protected void showStartHelpDelayed()
    {
        // A Handler created without a Looper argument binds to the calling thread's Looper, so
        // this method must be called from a thread that has one, such as the UI thread.
        final Handler handler = new Handler()
        {
            public void handleMessage(Message msg) 
            {
                if (getOwner().isTop(BaseMwFragment.this) && !BonusDialog.isBonusDialogShown())
                {
                    showStartHelp();
                }
            }
        };
        
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try 
                {
                    Thread.sleep(500);
                } 
                catch (InterruptedException e) 
                {      
                }
                
                handler.sendEmptyMessage(0);
            }
        }).start();
    }
}
