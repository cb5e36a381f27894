// Stand-in for a channel's remote config SDK (the XSDK remote config adapter): there is no config
// server here, so the fetched values are the entries of its own plug-in config; defaults come from
// an XML resource (<defaultsMap><entry><key/><value/></entry></defaultsMap>) given to setDefaults.
// A getter reads the value, then the default. Its init result goes through
// PluginWrapper.onActionResult like a real adapter (0).
package com.rentatro.xsdk.standin;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.rentatro.xsdk.InterfaceRemoteConfig;
import com.rentatro.xsdk.PluginHelper;
import com.rentatro.xsdk.PluginWrapper;

import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public class RemoteConfigStandIn implements InterfaceRemoteConfig {
    private static final String PLUGIN_NAME = "standin_remote_config";
    private final Context context;
    private final Hashtable<String, String> values;
    private final Hashtable<String, String> defaults = new Hashtable<>();

    public RemoteConfigStandIn(Context context) {
        this.context = context;
        values = PluginWrapper.getPluginConfig(PLUGIN_NAME);
        PluginWrapper.onActionResult(this, 0, "init success");
    }

    @Override
    public void setDefaults(int xmlResId) {
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value == null ? "" : value);
                        key = value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            PluginHelper.logE("XSDK.RemoteConfigStandIn", "cannot read defaults " + xmlResId, e);
        }
    }

    @Override
    public String getString(String key) {
        String value = values.get(key);
        return value != null ? value : defaults.getOrDefault(key, "");
    }

    @Override
    public boolean getBoolean(String key) {
        String value = getString(key).toLowerCase();
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("on");
    }

    @Override
    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    @Override
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    public String getPluginName() { return PLUGIN_NAME; }

    @Override
    public String getPluginVersion() { return "1.0.0"; }
}
