// Stand-in for react-native-navigation's activity: the screen that JS runs in. It has no views;
// it is the current activity of the React context while it is resumed.
package com.reactnativenavigation.controllers;

import android.app.Activity;

import com.reactnativenavigation.NavigationApplication;

public class NavigationActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        NavigationApplication.instance.getReactNativeHost().getReactInstanceManager().onHostResume(this);
    }
}
