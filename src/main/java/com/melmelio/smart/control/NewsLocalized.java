/*
 * Value object for one news item: the id, title, body and URL never change after construction, and
 * only the unread flag does. NewsHandler builds one per language from a fetched Parse object, with
 * unread true unless the id is stored as read.
 */
package com.melmelio.smart.control;

/**
 * One news item in one language, as the drawer and the reader show it.
 */
public class NewsLocalized {
    private final String mId;
    private final String mTitle;
    private final String mBody;
    private final String mUrl;
    private boolean mUnread;

    public NewsLocalized(String id, String title, String body, String url, boolean unread) {
        mId = id;
        mTitle = title;
        mBody = body;
        mUrl = url;
        mUnread = unread;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isUnread() {
        return mUnread;
    }

    /**
     * Package-private, so only classes in this package change the flag, as NewsHandler.markAsRead
     * does. The flag lives only in memory; keeping it across runs is left to the preferences
     * written by NewsHandler.
     */
    void setUnread(boolean unread) {
        mUnread = unread;
    }
}
