// Stand-in for React Native's ReactInstanceManager: creates the ReactApplicationContext and the
// native modules of its packages (synchronously; there is no JS engine or bundle loading).
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application mApplication;
    private final String mJSBundleFile;
    private final List<ReactPackage> mPackages;
    private Activity mCurrentActivity;
    private volatile ReactApplicationContext mReactContext;

    ReactInstanceManager(Application application, Activity currentActivity, String jsBundleFile,
            List<ReactPackage> packages) {
        mApplication = application;
        mCurrentActivity = currentActivity;
        mJSBundleFile = jsBundleFile;
        mPackages = new ArrayList<>(packages);
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    /** Creates the context and registers every package's native modules; once only. */
    public synchronized void createReactContextInBackground() {
        // A second call returns without effect here, unlike React Native, which fails an assertion
        // on it.
        if (mReactContext != null) {
            return;
        }
        // The context is built on the calling thread and is ready on return; React Native builds
        // it in the background.
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        if (mCurrentActivity != null) {
            context.onHostResume(mCurrentActivity);
        }
        for (ReactPackage reactPackage : mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.registerNativeModule(module);
            }
        }
        mReactContext = context;
    }

    public ReactContext getCurrentReactContext() {
        return mReactContext;
    }

    public synchronized void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mReactContext != null) {
            mReactContext.onHostResume(activity);
        }
    }
}
