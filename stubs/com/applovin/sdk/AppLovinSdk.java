// Stand-in for the AppLovin SDK's com.applovin.sdk.AppLovinSdk: logs that it started, no network (this build has no ad SDK)
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public final class AppLovinSdk {

    /**
     * Only logs, unlike the AppLovin SDK, which starts initialising.
     */
    public static void initializeSdk(Context context) {
        Log.d("@@@", "AppLovinSdk stand-in started for " + context.getPackageName());
    }
}
