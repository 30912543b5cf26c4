// Stand-in for the Amazon Mobile Ads SDK's banner view com.amazon.device.ads.AdLayout: a plain "Amazon ad" placeholder banner, no network (this build has no ad SDK)
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A 50dp high "Amazon ad" banner placeholder. */
public class AdLayout extends TextView {

    public AdLayout(Context context) {
        super(context);
        setText("Amazon ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(0xFFFF9900);
        setHeight(Math.round(50 * getResources().getDisplayMetrics().density));
    }

    /** Nothing is loaded, so nothing is released. */
    public void destroy() {
    }
}
