// Stand-in for the ThinkingData SDK's TDUpdatableEventModel: an event that a later event with the
// same name and event id updates ("track_update").
package cn.thinkingdata.analytics.model;

import org.json.JSONObject;

public class TDUpdatableEventModel {
    private final String mEventName;
    private final JSONObject mProperties;
    private final String mEventId;

    public TDUpdatableEventModel(String eventName, JSONObject properties, String eventId) {
        mEventName = eventName;
        mProperties = properties;
        mEventId = eventId;
    }

    public String getEventName() {
        return mEventName;
    }

    public JSONObject getProperties() {
        return mProperties;
    }

    public String getEventId() {
        return mEventId;
    }
}
