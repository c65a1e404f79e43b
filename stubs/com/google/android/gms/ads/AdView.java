// Stand-in for the Google Mobile Ads SDK's banner, which no registry here serves. It reaches no
// ad server and never fills: the layout keeps its place empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
