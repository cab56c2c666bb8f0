// Stand-in for the ad SDK's Ad: an ad that the SDK hands to AdListener. It carries nothing here.
package com.adsdk.sdk;

public interface Ad {
}
