// Stand-in for the nend SDK's banner view net.nend.android.NendAdView: a plain "nend ad" placeholder banner, no network (this build has no ad SDK)
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A 50dp high "nend ad" banner placeholder. */
public class NendAdView extends TextView {

    public NendAdView(Context context) {
        super(context);
        setText("nend ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF2E7D32);
        setHeight(Math.round(50 * getResources().getDisplayMetrics().density));
    }
}
