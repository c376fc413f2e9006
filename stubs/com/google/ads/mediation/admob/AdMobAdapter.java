// Stand-in for Google's ads SDK, which no registry here serves: only the class that keys the extras of a request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
