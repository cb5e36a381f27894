/*
 * initCompliance must run before showView: it builds the React instance with the compliance
 * package and starts loading JS in the background, and showView dereferences that instance.
 * showView mounts a fresh ReactRootView over the activity's content, and tryCloseView detaches and
 * unmounts it. The instance itself is kept for the next show. getCurrentReactContext returns the
 * context that events are sent through, or null before init or while the context is still loading.
 */
package com.rentatro.kms.compliance.view;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.rentatro.kms.compliance.module.ComplianceReactPackage;
import com.rentatro.kms.core.CoreWrapper;

import java.io.File;

/**
 * React Native container of the consent screen (JS module "Compliance"), laid over the activity's
 * content while shown. While it is up it holds the focus and consumes the back key, so the key
 * does not reach the game; removeListener ends that. Call its methods on the UI thread.
 */
public class MainView {
    public static final String MODULE_NAME = "Compliance";
    // Bundle file inside the directory given by CoreWrapper.getModulesDynamicBundlePath().
    private static final String BUNDLE_FILE = "compliance/index.android.bundle";

    private ReactInstanceManager mReactInstanceManager;
    private ReactRootView mReactRootView;

    /**
     * The activity argument is unused; all setup happens in initCompliance.
     */
    public MainView(Activity activity) {
    }

    public void initCompliance(Activity activity) {
        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setApplication(activity.getApplication())
                .setCurrentActivity(activity)
                .addPackage(new ComplianceReactPackage());
        // Without a dynamic bundle directory the instance keeps its default bundle.
        String bundleDir = CoreWrapper.getModulesDynamicBundlePath();
        if (bundleDir != null && !bundleDir.isEmpty()) {
            // The bundle path becomes <dir>/compliance/index.android.bundle; whether the file
            // exists is not checked here.
            builder.setJSBundleFile(new File(bundleDir, BUNDLE_FILE).getPath());
        }
        mReactInstanceManager = builder.build();
        // Returns at once and the context appears later, so events sent before then find no
        // context.
        mReactInstanceManager.createReactContextInBackground();
    }

    public void showView(Activity activity) {
        // A root view that still has a parent means the screen is up, so a second call adds no
        // duplicate overlay.
        if (mReactRootView != null && mReactRootView.getParent() != null) {
            return;
        }
        // Marks the host activity as resumed on the instance before the app is started in it.
        mReactInstanceManager.onHostResume(activity);
        mReactRootView = new ReactRootView(activity);
        mReactRootView.startReactApplication(mReactInstanceManager, MODULE_NAME, null);
        activity.addContentView(mReactRootView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mReactRootView.setFocusable(true);
        mReactRootView.setFocusableInTouchMode(true);
        // Returns true for the back key, on both down and up, which consumes it; other keys pass
        // on. The listener fires only while the root view has focus, which is why focus is
        // requested next.
        mReactRootView.setOnKeyListener((v, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        mReactRootView.requestFocus();
    }

    public void tryCloseView() {
        if (mReactRootView == null) {
            return;
        }
        // The listener goes first, then the view leaves its parent and the React app is unmounted.
        // Clearing the reference makes the next showView create a new root view.
        removeListener();
        ViewGroup parent = (ViewGroup) mReactRootView.getParent();
        if (parent != null) {
            parent.removeView(mReactRootView);
        }
        mReactRootView.unmountReactApplication();
        mReactRootView = null;
    }

    /**
     * Lets the back key through again.
     */
    public void removeListener() {
        if (mReactRootView != null) {
            mReactRootView.setOnKeyListener(null);
        }
    }

    public ReactContext getCurrentReactContext() {
        if (mReactInstanceManager == null) {
            return null;
        }
        return mReactInstanceManager.getCurrentReactContext();
    }
}
