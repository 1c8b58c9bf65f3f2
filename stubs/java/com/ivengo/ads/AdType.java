/* Stand-in for the Ivengo ads SDK (no public registry serves it): see AdView. */
package com.ivengo.ads;

public enum AdType {
    BANNER_STANDART, BANNER_FULLSCREEN
}
