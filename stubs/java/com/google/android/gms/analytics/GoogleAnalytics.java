/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics), whose
 * implementation (play-services-analytics-impl) no registry serves. Trackers keep the hits
 * they are sent and write them to the device log; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;
    private boolean dryRun;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isDryRunEnabled() {
        return dryRun;
    }

    /** A tracker configured by the given XML resource (its ga_trackingId string is read). */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (android.content.res.XmlResourceParser parser = context.getResources().getXml(configResId)) {
            for (int event = parser.getEventType(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == org.xmlpull.v1.XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception e) {
            android.util.Log.w("GoogleAnalytics", "tracker configuration unreadable", e);
        }
        return new Tracker(this, trackingId);
    }
}
