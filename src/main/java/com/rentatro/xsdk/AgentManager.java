/*
 * Keeps one shared registry of plugin objects for the SDK. initAllPlugins hands each name from
 * PluginWrapper.getSupportPlugins, prefixed with the slash-separated package path, to
 * PluginWrapper.initPlugin. checkValidPlugins counts how many of those names resolve to a loadable
 * class. Plugins reach the registry through setPlugin, which sorts each object by the interface it
 * implements and keeps it as the current plugin of that kind; for six kinds it also files the
 * object under its getPluginName value. The getters then return either the last plugin set of a
 * kind or the one registered under a given name.
 */
package com.rentatro.xsdk;

import java.util.Hashtable;

public class AgentManager {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	static private AgentManager mInstance = null;

	/**
	 * Ends in a slash because plugin names are appended to it directly.
	 */
	private String xsdkPackageName = "com/rentatro/xsdk/";
	 /* 已加载的插件列表 */
	private Hashtable<String, InterfaceIAP> mIAPPlugins = new Hashtable<String, InterfaceIAP>();
	/**
	 * Like the IAP table above, each table maps getPluginName() to a plugin; registering another
	 * plugin with the same name replaces the earlier one, and Hashtable throws
	 * NullPointerException for a null name.
	 */
	private Hashtable<String, InterfaceUser> mUserPlugins = new Hashtable<String, InterfaceUser>();
	private Hashtable<String, InterfaceAnalytics> mAnalyticsPlugins = new Hashtable<String, InterfaceAnalytics>();
	private Hashtable<String, InterfaceAds> mAdsPlugins = new Hashtable<String, InterfaceAds>();
	private Hashtable<String, InterfaceRemoteConfig> mRemoteConfigPlugins = new Hashtable<String, InterfaceRemoteConfig>();
	private Hashtable<String, InterfaceService> mServicePlugins = new Hashtable<String, InterfaceService>();
	private Hashtable<String, InterfaceShare> mSharePlugins = new Hashtable<String, InterfaceShare>();


	/**
	 * Last plugin set for each kind, held as Object and cast by its getter; push, risk control,
	 * verification, crash and custom plugins are kept only here, without a by-name table.
	 */
	private Object mPushPlugin;
	private Object mUserPlugin;
	private Object mAdPlugin;
	private Object mIAPPlugin;
	private Object mAnalyticsPlugin;
	private Object mSharePlugin;
	private Object mServicePlugin;
	private Object mRiskControlPlugin;
	private Object mVerificationPlugin;
	private Object mCrashPlugin;
	private Object mRemoteConfigPlugin;
	private Object mCustomPlugin;


	static public AgentManager getInstance() {
		if (mInstance != null) {
			return mInstance;
		}
		mInstance = new AgentManager();
		return mInstance;
	}

	public void loadAllPlugins()
	{
		initAllPlugins();
	}

	/* 初始化所有插件 */
	public void initAllPlugins() {
		 /* 逐个初始化 */
		for (String pn : PluginWrapper.getSupportPlugins()) {
			// Plugins are initialized one at a time in the order getSupportPlugins returns them.
			loadPlugin(pn);
		}
	}

	/* 获取当前有效插件个数 */
	public int checkValidPlugins()
	{
		int valid = 0;

		for (String name : PluginWrapper.getSupportPlugins() ) {
			// Names are relative and slash-separated. For example, "Foo" becomes
			// "com/rentatro/xsdk/Foo", which checkPlugin turns into "com.rentatro.xsdk.Foo".
			if ( checkPlugin(xsdkPackageName + name) ) {
				valid++;
			}
		}

		return valid;
	}

	private boolean checkPlugin(String name) {
		boolean res = false;
		try {
			// An exception here, such as ClassNotFoundException, marks the name as not loadable.
			Class.forName(name.replace('/', '.'));
			res = true;
		} catch ( Exception e ) {
			res = false;
		}
		return res;
	}

	/* 加载指定插件 */
	public void loadPlugin(String pluginName) {

		 /* 初始化 */
		PluginWrapper.initPlugin(xsdkPackageName + pluginName);

	}

	/**
	 * Checks run in this order and stop at the first match, so an object implementing several
	 * interfaces, for example both InterfaceUser and InterfaceIAP, is registered only as a user
	 * plugin; objects matching none are ignored.
	 */
	public void setPlugin(Object plugin) {
		if (plugin instanceof InterfaceUser) {
			mUserPlugin = plugin;
			mUserPlugins.put(((InterfaceUser)plugin).getPluginName() , (InterfaceUser)plugin);
		}
		else if (plugin instanceof InterfaceIAP) {
			mIAPPlugin = plugin;
			mIAPPlugins.put(((InterfaceIAP)plugin).getPluginName() , (InterfaceIAP)plugin);
		}
		else if (plugin instanceof InterfaceAds) {
			mAdPlugin = plugin;
			mAdsPlugins.put(((InterfaceAds)plugin).getPluginName() , (InterfaceAds)plugin);
		}
		else if (plugin instanceof InterfaceShare) {
			mSharePlugin = plugin;
			mSharePlugins.put(((InterfaceShare)plugin).getPluginName() , (InterfaceShare)plugin);
		}
		else if (plugin instanceof InterfaceAnalytics) {
			mAnalyticsPlugin = plugin;
			mAnalyticsPlugins.put(((InterfaceAnalytics)plugin).getPluginName() , (InterfaceAnalytics)plugin);
		}
		else if (plugin instanceof InterfaceService) {
			mServicePlugin = plugin;
			mServicePlugins.put(((InterfaceService)plugin).getPluginName() , (InterfaceService)plugin);
		}
		else if (plugin instanceof InterfaceRiskControl) {
			mRiskControlPlugin = plugin;
		}
		else if (plugin instanceof InterfaceVerification) {
			mVerificationPlugin = plugin;
		}
		else if (plugin instanceof InterfacePush) {
			mPushPlugin = plugin;
		}
		else if (plugin instanceof InterfaceCrash) {
			mCrashPlugin = plugin;
		}
		else if (plugin instanceof InterfaceRemoteConfig) {
			mRemoteConfigPlugin = plugin;
			mRemoteConfigPlugins.put(((InterfaceRemoteConfig)plugin).getPluginName() , (InterfaceRemoteConfig)plugin);
		}
		else if (plugin instanceof InterfaceCustom) {
			mCustomPlugin = plugin;
		}
	}

	private int isSupportJniCallback = -1;

	/**
	 * Returns the most recent user plugin passed to setPlugin, or null if none has been set.
	 */
	public InterfaceUser getUserPlugin() {
		return (InterfaceUser) mUserPlugin;
	}

	/**
	 * Looks up by the plugin's own getPluginName value; an unknown name yields null, while a null
	 * name makes Hashtable throw.
	 */
	public InterfaceUser getUserPlugin(String channelName) {
		return mUserPlugins.get(channelName);
	}

	/**
	 * Returns the registry's own table rather than a copy, so changes made by callers affect later
	 * lookups.
	 */
	public Hashtable<String, InterfaceUser> getUserPlugins() {
		return mUserPlugins;
	}

	public InterfaceAds getAdsPlugin() {
		return (InterfaceAds) mAdPlugin;
	}

	public InterfaceAds getAdsPlugin(String channelName) {
		return mAdsPlugins.get(channelName);
	}

	public Hashtable<String, InterfaceAds> getAdsPlugins() {
		return mAdsPlugins;
	}

	public InterfaceAnalytics getAnalyticsPlugin() {
		return (InterfaceAnalytics) mAnalyticsPlugin;
	}

	public InterfaceAnalytics getAnalyticsPlugin(String channelName) {
		return mAnalyticsPlugins.get(channelName);
	}

	public Hashtable<String, InterfaceAnalytics> getAnalyticsPlugins() {
		return mAnalyticsPlugins;
	}

	public InterfaceShare getSharePlugin() {
		return (InterfaceShare) mSharePlugin;
	}

	public InterfaceShare getSharePlugin(String channelName) {
		return mSharePlugins.get(channelName);
	}

	public Hashtable<String, InterfaceShare> getSharePlugins() {
		return mSharePlugins;
	}

	public InterfacePush getPushPlugin() {
		return (InterfacePush) mPushPlugin;
	}

	public InterfaceIAP getIAPPlugin() {
		return (InterfaceIAP) mIAPPlugin;
	}

	public InterfaceIAP getIAPPlugin(String channelName) {
		return mIAPPlugins.get(channelName);
	}

	public Hashtable<String, InterfaceIAP> getIAPPlugins() {
		return mIAPPlugins;
	}

	public InterfaceService getServicePlugin() {
		return (InterfaceService) mServicePlugin;
	}

	public InterfaceService getServicePlugin(String channelName) {
		return mServicePlugins.get(channelName);
	}

	public Hashtable<String, InterfaceService> getServicePlugins() {
		return mServicePlugins;
	}

	public InterfaceRiskControl getRiskControlPlugin() {
		return (InterfaceRiskControl) mRiskControlPlugin;
	}

	public InterfaceVerification getVerificationPlugin() {
		return (InterfaceVerification) mVerificationPlugin;
	}

	public InterfaceCrash getCrashPlugin() {
		return (InterfaceCrash) mCrashPlugin;
	}

	public InterfaceRemoteConfig getRemoteConfigPlugin() {
		return (InterfaceRemoteConfig) mRemoteConfigPlugin;
	}

	public InterfaceRemoteConfig getRemoteConfigPlugin(String channelName) {
		return mRemoteConfigPlugins.get(channelName);
	}

	public Hashtable<String, InterfaceRemoteConfig> getRemoteConfigPlugins() {
		return mRemoteConfigPlugins;
	}

	/**
	 * Custom plugins have no per-name lookup; only the last one set is available.
	 */
	public InterfaceCustom getCustomPlugin() {
		return (InterfaceCustom) mCustomPlugin;
	}
}
