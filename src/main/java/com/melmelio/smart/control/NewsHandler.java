package com.melmelio.smart.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmelio.smart.control.common.Log;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the news once per process from the Parse class "News" (fields language, title, body,
 * url) and keeps the newest item of each language. Which items were read is stored locally.
 */
public class NewsHandler {
    private static final String PREFS_NAME = NewsHandler.class.getName();

    private final SharedPreferences mPreferences;
    private final Map<String, NewsLocalized> mNews = new HashMap<>();
    private NewsHandlerListener mListener;

    public NewsHandler(Context context, boolean fetch) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (fetch) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("News");
            query.orderByDescending("createdAt");
            // Parse calls back on the UI thread.
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e != null) {
                        Log.e(NewsHandler.class.getName(), "News not fetched : " + e.getMessage());
                        return;
                    }
                    for (ParseObject object : objects) {
                        String language = object.getString("language");
                        // The list is newest first, so the first item of a language is kept.
                        if (language != null && !mNews.containsKey(language)) {
                            String id = object.getObjectId();
                            mNews.put(language, new NewsLocalized(id, object.getString("title"),
                                    object.getString("body"), object.getString("url"),
                                    !mPreferences.getBoolean(id, false)));
                        }
                    }
                    if (mListener != null && !mNews.isEmpty()) {
                        mListener.onNewsReceived();
                    }
                }
            });
        }
    }

    /**
     * @param languageCode a language code such as "fr"
     * @return the news in that language, or null if there is none
     */
    public NewsLocalized getNews(String languageCode) {
        return mNews.get(languageCode);
    }

    public void setListener(NewsHandlerListener listener) {
        mListener = listener;
    }

    public void markAsRead(NewsLocalized news) {
        news.setUnread(false);
        mPreferences.edit().putBoolean(news.getId(), true).apply();
    }
}
