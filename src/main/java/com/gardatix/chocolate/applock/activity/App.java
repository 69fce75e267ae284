/*
 * Application subclass that runs at process start. It keeps the application context in a static
 * field for getAppContext callers and applies a custom font through FontUtils.
 */
package com.gardatix.chocolate.applock.activity;

import android.app.Application;
import android.content.Context;

import app.lock.core.base.data.FontUtils;

public class App extends Application {
    protected static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        FontUtils.setFont(getApplicationContext(),  "SERIF" ,  "Gandhi_Sans_Regular.ttf" );

    }
}
