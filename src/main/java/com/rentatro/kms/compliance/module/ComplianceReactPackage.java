/*
 * React package whose one native module is ComplianceReactModule, built on the given application
 * context. MainView adds it to its React instance so that JS can reach that module.
 */
package com.rentatro.kms.compliance.module;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the compliance module's native module with the React instance.
 */
public class ComplianceReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ComplianceReactModule(reactContext));
        return modules;
    }
}
