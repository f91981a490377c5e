// Stand-in for React Native: holds the application.
package com.facebook.react.common;

import android.app.Application;

public class ApplicationHolder {
    private static Application application;

    public static void setApplication(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
