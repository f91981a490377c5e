// Stand-in for react-native-navigation's NavigationApplication: it holds the React Native host that
// is built from the app's packages.
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.common.ApplicationHolder;

import java.util.List;

public abstract class NavigationApplication extends Application {
    public static NavigationApplication instance;
    private ReactNativeHost reactNativeHost;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ApplicationHolder.setApplication(this);
        reactNativeHost = new ReactNativeHost(this) {
            @Override
            protected List<ReactPackage> getPackages() {
                return createAdditionalReactPackages();
            }
        };
        reactNativeHost.getReactInstanceManager();
    }

    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    public abstract List<ReactPackage> createAdditionalReactPackages();
}
