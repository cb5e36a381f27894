/*
 * Receives remote-config requests from the game as JSON and dispatches them, by the "method"
 * field, to typed getters or to setDefaults. Each of these looks up the remote-config plugin from
 * AgentManager and falls back to a fixed default when none is registered. callback pushes results
 * back to Unity, using the object and remote message names held by SDKWrapper.
 */
package com.rentatro.kms.bridge.helpers;

import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.InterfaceRemoteConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteBridgeHelper {

    static String MSG_XSDK_REMOTE = "java_XSDKRemoteMessage";
    /**
     * Expects {"method": name, "param": string}; for example
     * {"method":"getLong","param":"level_cap"} calls getLong("level_cap"). An unknown method is
     * ignored, and a missing key or malformed JSON is only logged.
     */
    public static void remoteConfig(String jsonParam) {
        try {
            JSONObject jsonObject = new JSONObject(jsonParam);
            String method = jsonObject.getString("method");

            switch (method) {
                case "setDefaults":
                    setDefaults(jsonObject.getString("param"));
                    break;
                case "getBoolean":
                    getBoolean(jsonObject.getString("param"));
                    break;
                case "getDouble":
                    getDouble(jsonObject.getString("param"));
                    break;
                case "getLong":
                    getLong(jsonObject.getString("param"));
                    break;
                case "getString":
                    getString(jsonObject.getString("param"));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when no remote-config plugin is registered; the sibling getters likewise fall
     * back to "", 0.0 and 0L.
     */
    public static boolean getBoolean(String param) {
        InterfaceRemoteConfig plugin = AgentManager.getInstance().getRemoteConfigPlugin();
        if (plugin != null) {
            return plugin.getBoolean(param);
        }
        return false;
    }

    public static String getString(String param) {
        InterfaceRemoteConfig plugin = AgentManager.getInstance().getRemoteConfigPlugin();
        if (plugin != null) {
            return plugin.getString(param);
        }
        return "";
    }

    public static double getDouble(String param) {
        InterfaceRemoteConfig plugin = AgentManager.getInstance().getRemoteConfigPlugin();
        if (plugin != null) {
            return plugin.getDouble(param);
        }
        return 0.0;
    }

    public static long getLong(String param) {
        InterfaceRemoteConfig plugin = AgentManager.getInstance().getRemoteConfigPlugin();
        if (plugin != null) {
            return plugin.getLong(param);
        }
        return 0L;
    }

    public static void setDefaults(String param) {
        InterfaceRemoteConfig plugin = AgentManager.getInstance().getRemoteConfigPlugin();
        if(plugin!=null){
            // param must be a decimal integer string, because it is parsed with Integer.parseInt
            // before it reaches the plugin.
            plugin.setDefaults(Integer.parseInt(param));
        }
    }

    public static void callback(JSONObject param) throws JSONException {
        System.out.println("java: callback event");
        System.out.println(param.toString());
        JavaCallUnity.UnitySendMessage(SDKWrapper.getInstance().getObjectMsg(), SDKWrapper.getInstance().getRemoteMsg(), param.toString());
    }
}
