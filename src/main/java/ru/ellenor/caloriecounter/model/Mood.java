/*
 * Holds a mood option read from an XML element: its id, display name and drawable name. getImageId
 * looks up the image and falls back to a placeholder when none is found.
 */
package ru.ellenor.caloriecounter.model;

import android.content.Context;

import org.w3c.dom.Element;

import ru.ellenor.caloriecounter.R;

public class Mood
{
    private long   mID;
    private String mName;
    private String mImageName;
    
    /**
     * If the id attribute does not parse as a long, the exception is swallowed and the later
     * assignments never run. mID then stays 0 and the name and image name stay null.
     */
    public Mood(Element element)
    {
        try 
        { 
            mID = Long.parseLong(element.getAttribute("id"));
            mName = new String(element.getAttribute("name")); 
            mImageName = new String(element.getAttribute("image")); 
            
        }
        catch(Exception e) {} 
    }

    public long getID()
    {
        return mID;
    }

    public String getName()
    {
        return mName;
    }

    public String getImageName()
    {
        return mImageName;
    }

    /**
     * getIdentifier returns 0 for an unknown name. So both a null image name and a name with no
     * matching drawable give R.drawable.no_image.
     */
    public int getImageId(Context context)
    {
        if(mImageName == null) {
            return R.drawable.no_image;
        }

        int resID = context.getResources().getIdentifier(mImageName, "drawable", context.getPackageName());
        if(resID == 0) {
            return R.drawable.no_image;
        } else {
            return resID;
        }
    
    }
}
