/*
 * Base for screens whose view is built lazily: the first getView builds it with onCreateView and
 * fills it with updateDataImpl, while updateData refreshes it only once it exists.
 */
package ru.ellenor.caloriecounter;

import android.view.View;

public abstract class BaseFragment
{
    private MainActivity mOwner;
    protected View mView;
    
    public BaseFragment(MainActivity main)
    {
        mOwner = main;
    }
    
    public MainActivity getOwner()
    {
        return mOwner;
    }
    
    abstract protected View onCreateView();
    
    public View getView()
    {
        if (mView == null)
        {
            mView = onCreateView();
            updateDataImpl();
        }
        
        return mView;
    }
    
    public void updateData()
    {
        if (mView != null)
        {
            updateDataImpl();
        }
    }
    
    protected abstract void updateDataImpl();    
}
