/*
 * Application subclass that initializes the AppLovin SDK once, when the app process starts.
 */
package com.valbetor.friendlib;

import android.app.Application;

import com.applovin.sdk.AppLovinSdk;

public class FlibApplication extends Application {

    @Override
    public void onCreate() {

        super.onCreate();

        AppLovinSdk.initializeSdk(this);

    }
}
