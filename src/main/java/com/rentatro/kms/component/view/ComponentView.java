/*
 * Owns one React root view and the instance manager behind it. initComponentView must run before
 * showComponentView, which starts the JS app on the first show and attaches the view. tryCloseView
 * only detaches the view, so the React instance and its JS state stay alive for the next show.
 * getCurrentReactContext stays null until the manager exists and its background context creation
 * has finished.
 */
package com.rentatro.kms.component.view;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.module.ComponentReactPackage;
import com.rentatro.kms.core.CoreWrapper;

import java.io.File;

/**
 * React Native container of the component screens (JS module "Component"), laid over the
 * activity's content while shown. Call its methods on the UI thread.
 */
public class ComponentView {
    // Bundle file inside the directory given by CoreWrapper.getModulesDynamicBundlePath().
    private static final String BUNDLE_FILE = "component/index.android.bundle";

    private final ReactRootView mReactRootView;
    private ReactInstanceManager mReactInstanceManager;
    /**
     * Lets only the first show start the JS app; later shows just reattach the view.
     */
    private boolean mStarted = false;

    public ComponentView(Activity activity) {
        mReactRootView = new ReactRootView(activity);
    }

    public void initComponentView(Activity activity) {
        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder();
        builder.setApplication(activity.getApplication());
        builder.setCurrentActivity(activity);
        builder.addPackage(new ComponentReactPackage());
        // Without a dynamic bundle directory the instance keeps its default bundle.
        String bundleDir = CoreWrapper.getModulesDynamicBundlePath();
        if (bundleDir != null && !bundleDir.isEmpty()) {
            builder.setJSBundleFile(new File(bundleDir, BUNDLE_FILE).getPath());
        }
        mReactInstanceManager = builder.build();
        // Context creation starts now in the background, so a context can exist and take events
        // before the view is first shown.
        mReactInstanceManager.createReactContextInBackground();
    }

    public void showComponentView(Activity activity) {
        // Already attached, so this show does nothing instead of adding the same view a second
        // time, which Android refuses.
        if (mReactRootView.getParent() != null) {
            return;
        }
        if (!mStarted) {
            mReactRootView.startReactApplication(mReactInstanceManager, ComponentService.MODULE_NAME, null);
            mStarted = true;
        }
        // Added last to the content frame, so the view draws above the activity's own views and
        // fills the frame.
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(mReactRootView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void tryCloseView() {
        // Removes the view from whatever parent holds it. When the view is not shown, the call
        // does nothing.
        ViewGroup parent = (ViewGroup) mReactRootView.getParent();
        if (parent != null) {
            parent.removeView(mReactRootView);
        }
    }

    public ReactContext getCurrentReactContext() {
        if (mReactInstanceManager == null) {
            return null;
        }
        return mReactInstanceManager.getCurrentReactContext();
    }
}
