/*
 * Drives the app for GameCallsTest through three channels: start or startWithReceiver launch it
 * and give consent, js() reaches the React module the JS side would call, and the static helpers
 * build the game's JSON requests. Results are read back from two shared logs. One is
 * UnityPlayer.getSentMessages(), whose entries hold the object, the method and a JSON payload. The
 * other is the receiver's bodies, which hold what the analytics server got. Both logs are filled
 * from other threads, so every read locks the list, and record and unity poll with
 * TestSupport.waitUntil before they read.
 */
package com.rentatro.kms.bridge;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.ixmefen.lsmj.TestSupport;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.module.ComponentReactModule;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.xsdk.AgentManager;
import com.unity3d.player.UnityMainPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** For GameCallsTest: starts the app, speaks as its JS side, reads what reached the game and the analytics server. */
final class GameCalls {
    static final String AD_ID = "ca-app-pub-0000/1234567890";

    /**
     * Opened in the constructor and closed by the test's tearDown; find reads its bodies list
     * under that list's own lock.
     */
    final TestSupport.Receiver receiver;
    /**
     * Set by start, startWithReceiver or the test itself; componentShown reads it, so one of these
     * must run first.
     */
    UnityMainPlayerActivity activity;

    GameCalls() throws IOException {
        receiver = new TestSupport.Receiver();
    }

    /**
     * Launches and consents in one step, leaving analytics and the notice manifest at their
     * configured hosts.
     */
    PluginManager start() {
        activity = TestSupport.startAndAgree();
        return PluginManager.getInstance();
    }

    // Analytics and the notice manifest go to the receiver: the config is read when the component starts.
    PluginManager startWithReceiver() throws JSONException {
        activity = TestSupport.startApp();
        receiver.takeAnalytics(activity);
        // Edits the live module params object, so the change holds for the rest of the run;
        // appManager serves this same manifest path.
        CoreWrapper.getModuleParams("notice").put("url", receiver.url() + "/manifest.json");
        TestSupport.agree();
        return PluginManager.getInstance();
    }

    /**
     * Use only after start or startWithReceiver, since the React context belongs to the component
     * that consent starts.
     */
    ComponentReactModule js() {
        return ComponentService.getInstance().getCurrentReactContext().getNativeModule(ComponentReactModule.class);
    }

    /**
     * Always sends AD_ID, so the missing-adId rule is never hit here; adRules calls showAd
     * directly to leave it out.
     */
    static void ad(String type, String extra, String id) throws JSONException {
        PluginManager.getInstance().showAd(new JSONObject().put("adType", type).put("extra", extra).put("instanceid", id)
                .put("adId", AD_ID).toString());
    }

    /**
     * putOpt skips null values, so a null eventType or eventParam leaves its key out, while an
     * empty string is still written.
     */
    static String req(String xsdkName, String eventType, String eventParam) throws JSONException {
        return new JSONObject().put("xsdkName", xsdkName).putOpt("eventType", eventType)
                .putOpt("eventParam", eventParam).toString();
    }

    // The codes of the ad results that reached the game for that instance id, oldest first.
    static List<Integer> adCodes(String id) {
        List<Integer> codes = new ArrayList<>();
        // Locks the same list the sender fills, so iteration never meets a concurrent add.
        synchronized (UnityPlayer.getSentMessages()) {
            for (String[] m : UnityPlayer.getSentMessages()) {
                // Entries are read as object at 0, method at 1 and payload at 2; only ad results
                // are parsed.
                JSONObject msg = m[1].equals("OnShowAdsCallback") ? parse(m[2]) : null;
                // Every ad result must carry a data object; adRules relies on this instanceid read
                // for its "unknown" lookup.
                if (msg != null && id.equals(msg.optJSONObject("data").optString("instanceid"))) {
                    codes.add(msg.optInt("code"));
                }
            }
        }
        return codes;
    }

    // The last message of that method that reached the game, after checking its Unity object.
    static JSONObject unity(String object, String method) {
        TestSupport.waitUntil(() -> TestSupport.lastUnityMessage(method) != null);
        synchronized (UnityPlayer.getSentMessages()) {
            List<String[]> sent = UnityPlayer.getSentMessages();
            // reduce keeps the later element each time, so this is the newest match; get relies on
            // the wait above having seen one.
            String[] last = sent.stream().filter(m -> m[1].equals(method)).reduce((a, b) -> b).get();
            assertEquals(object, last[0]);
            return parse(last[2]);
        }
    }

    static JSONObject data(JSONObject message, int code) throws JSONException {
        assertEquals(code, message.getInt("code"));
        // data is a JSON string nested in the message, so it is parsed a second time; getString
        // throws when it is missing.
        return new JSONObject(message.getString("data"));
    }

    static ReadableMap event(String name) {
        return (ReadableMap) TestSupport.lastEvent(name);
    }

    // The properties of the first record the analytics server got with that key value (and property value).
    JSONObject record(String key, String value, String prop, Object propValue) {
        TestSupport.waitUntil(() -> find(key, value, prop, propValue) != null);
        // find runs once more after the wait to return the match, because waitUntil gives back no
        // value.
        return find(key, value, prop, propValue);
    }

    JSONObject find(String key, String value, String prop, Object propValue) {
        synchronized (receiver.bodies) {
            for (String body : receiver.bodies) {
                // Only the first entry of each body's data array is checked, so a batch of several
                // records matches on its first record alone.
                JSONObject r = parse(body).optJSONArray("data").optJSONObject(0);
                JSONObject p = r.optJSONObject("properties");
                // A null prop skips the property check; otherwise equals on the stored value makes
                // type matter, e.g. Integer 1 matches but the text "1" does not.
                if (value.equals(r.optString(key)) && (prop == null || propValue.equals(p.opt(prop)))) {
                    return p;
                }
            }
        }
        return null;
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Turns bad JSON into a test failure that shows the text, so callers need no throws
            // clause.
            throw new AssertionError(text, e);
        }
    }

    boolean componentShown() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // Only a root view running the Component JS module counts; other React roots, such as
            // the consent view, are ignored.
            if (v instanceof ReactRootView && "Component".equals(((ReactRootView) v).getJSModuleName())) {
                return true;
            }
        }
        return false;
    }

    // A map as the JS side builds it, from key, value pairs.
    static WritableMap map(Object... pairs) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < pairs.length; i += 2) {
            // Arguments alternate key then value; Integer values go in as numbers and all others
            // are cast to String, so a Boolean value or an odd count fails with a cast or index
            // error.
            if (pairs[i + 1] instanceof Integer) {
                map.putInt((String) pairs[i], (Integer) pairs[i + 1]);
            } else {
                map.putString((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return map;
    }
}
