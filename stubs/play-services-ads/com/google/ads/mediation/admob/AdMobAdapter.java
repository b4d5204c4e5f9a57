// Stand-in for Google Mobile Ads' AdMobAdapter: only its class is named, as the key of the network
// extras of an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
