// Stand-in for React Native's WritableNativeArray: a plain ArrayList-backed array, no native code.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> mValues = new ArrayList<>();

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : mValues) {
            result.add(WritableNativeMap.toPlain(value));
        }
        return result;
    }

    @Override
    public void pushString(String value) {
        mValues.add(value);
    }
}
