/*
 * Holds the running Application object in a static field so code without a Context can reach it.
 */
package com.WeldaDor;

import android.app.Application;

public class BTMApplication extends Application {
    public static BTMApplication instance;

    public static BTMApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

}
