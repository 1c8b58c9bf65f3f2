/* Stand-in for the Ivengo ads SDK (no public registry serves it): see AdView. Location is ignored. */
package com.ivengo.ads;

public class Request {
    public void setLatitude(double latitude) {
    }

    public void setLongitude(double longitude) {
    }

    public void setAccurancy(int accuracy) {
    }
}
