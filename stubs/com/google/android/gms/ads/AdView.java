// Stand-in for Google's ads SDK, which no registry here serves: an empty banner that keeps the request it was
// last asked to load; it shows no ad and uses no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        request = adRequest;
    }

    public AdRequest getLoadedRequest() {
        return request;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
