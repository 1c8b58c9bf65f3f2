/* Stand-in for the Ivengo ads SDK (no public registry serves it): see AdView. Never raised here. */
package com.ivengo.ads;

public class Error {
}
