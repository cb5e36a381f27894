package com.rentatro.xsdk;

/**
 * Event id list an analytics plug-in may hand out through getEventIdList; none of ours has one.
 */
public class AnalyticsEventId {
}
