// Stand-in for the Facebook Audience Network SDK, which no registry here serves: ads never fill.
package com.facebook.ads;

/**
 * Declares no methods, unlike the SDK's Ad, which has destroy.
 */
public interface Ad {
}
