/*
 * Builds its whole screen in code rather than from a layout: a padded vertical column holding the
 * news body and, when there is one, a linkified URL, wrapped in a ScrollView.
 */
package com.melmelio.smart.control;

import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Shows the news of the current language, opened from the drawer, and marks it read so the drawer
 * badge clears on the next resume.
 */
public class NewsReaderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NewsHandler newsHandler = ((SmartControlApplication) getApplicationContext()).getNewsHandler();
        // The lookup uses the device language code, for example "fr". It is null when nothing in
        // that language was fetched, or the background fetch has not yet finished; the activity
        // then closes without showing anything.
        NewsLocalized news = newsHandler.getNews(Locale.getDefault().getLanguage());
        if (news == null) {
            finish();
            return;
        }

        // 16 dp converted to pixels, so on a display of density 2.0 the padding is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        setTitle(news.getTitle());
        TextView body = new TextView(this);
        body.setText(news.getBody());
        layout.addView(body);
        if (news.getUrl() != null) {
            TextView url = new TextView(this);
            url.setPadding(0, padding, 0, 0);
            url.setText(news.getUrl());
            Linkify.addLinks(url, Linkify.WEB_URLS);
            layout.addView(url);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);

        // Runs only after a news item was found and shown; it clears the flag in memory and stores
        // the id as read.
        newsHandler.markAsRead(news);
    }
}
