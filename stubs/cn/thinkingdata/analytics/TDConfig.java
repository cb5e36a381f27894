// Stand-in for the ThinkingData SDK's TDConfig: the app id, receiver URL and mode of one instance.
package cn.thinkingdata.analytics;

import android.content.Context;

public class TDConfig {
    public enum ModeEnum {
        NORMAL, DEBUG, DEBUG_ONLY
    }

    final Context context;
    final String appId;
    final String serverUrl;
    ModeEnum mode = ModeEnum.NORMAL;

    private TDConfig(Context context, String appId, String serverUrl) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return new TDConfig(context, appId, serverUrl);
    }

    /** DEBUG and DEBUG_ONLY log every record this instance sends; sending is the same. */
    public void setMode(ModeEnum mode) {
        this.mode = mode;
    }
}
