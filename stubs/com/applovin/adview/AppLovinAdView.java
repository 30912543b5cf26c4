// Stand-in for the AppLovin SDK's banner view com.applovin.adview.AppLovinAdView: a plain "AppLovin ad" placeholder banner, no network (this build has no ad SDK)
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A 50dp high "AppLovin ad" banner placeholder. */
public class AppLovinAdView extends TextView {

    public AppLovinAdView(Context context) {
        super(context);
        setText("AppLovin ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF1565C0);
        setHeight(Math.round(50 * getResources().getDisplayMetrics().density));
    }
}
