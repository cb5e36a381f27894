// Stand-in for React Native's ReactInstanceManagerBuilder.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
    private Application mApplication;
    private Activity mCurrentActivity;
    private String mJSBundleFile;
    private final List<ReactPackage> mPackages = new ArrayList<>();

    ReactInstanceManagerBuilder() {
    }

    public ReactInstanceManagerBuilder setApplication(Application application) {
        mApplication = application;
        return this;
    }

    public ReactInstanceManagerBuilder setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
        return this;
    }

    public ReactInstanceManagerBuilder setJSBundleFile(String jsBundleFile) {
        mJSBundleFile = jsBundleFile;
        return this;
    }

    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
        mPackages.add(reactPackage);
        return this;
    }

    public ReactInstanceManager build() {
        Application application = mApplication;
        // Falls back to the activity's application and checks no bundle file; React Native's build
        // requires setApplication and a bundle or main module.
        if (application == null && mCurrentActivity != null) {
            application = mCurrentActivity.getApplication();
        }
        if (application == null) {
            throw new IllegalStateException("Application or current activity must be set");
        }
        return new ReactInstanceManager(application, mCurrentActivity, mJSBundleFile, mPackages);
    }
}
