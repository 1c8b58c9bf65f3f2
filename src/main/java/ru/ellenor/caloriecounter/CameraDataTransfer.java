/*
 * Shared hand-off slot for one camera byte buffer. setCameraData replaces any unread buffer, and
 * getCameraData takes the buffer and empties the slot under the same lock. Each buffer is
 * therefore returned once, and a second read gives null.
 */
package ru.ellenor.caloriecounter;

public class CameraDataTransfer 
{
    private static CameraDataTransfer mInstance = null;
    private final Object mCameraLock = new Object();
    private byte[] mCameraData = null;
    
    private CameraDataTransfer()
    {
    }
    
    public static CameraDataTransfer getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new CameraDataTransfer();
        }
        
        return mInstance;
    }
    
    public void setCameraData(byte[] data)
    {
        synchronized (mCameraLock) 
        {
            mCameraData = data;                               
        }
    }
    
    public byte[] getCameraData()
    {
        byte[] result;
        
        synchronized (mCameraLock) 
        {
            result = mCameraData;
            mCameraData = null;
        }    
        
        return result;
    }
}
