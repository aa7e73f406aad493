/*
 * Stand-in for the HelpStack help-desk library's screens (see HSHelpStack): a plain Activity,
 * built in code, that lists what the app handed over: the signed-in user given to the gear and
 * the article asked for, if any.
 */
package com.melnerix.helpstack;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds in code a scrolling column of text lines: the article asked for (or the help center),
 * then the user's name, email and id, each shown as a dash when missing or empty.
 */
public class HSHelpActivity extends Activity {

    public static final String EXTRA_USER_ID = "com.melnerix.helpstack.USER_ID";
    public static final String EXTRA_USER_EMAIL = "com.melnerix.helpstack.USER_EMAIL";
    public static final String EXTRA_USER_NAME = "com.melnerix.helpstack.USER_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Help");

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        String articleId = getIntent().getStringExtra(Constants.EXTRA_TARGET_ARTICLE_ID);
        addLine(layout, articleId == null ? "Help center" : "Help article " + articleId);
        addLine(layout, "User: " + valueOrNone(getIntent().getStringExtra(EXTRA_USER_NAME)));
        addLine(layout, "Email: " + valueOrNone(getIntent().getStringExtra(EXTRA_USER_EMAIL)));
        addLine(layout, "User id: " + valueOrNone(getIntent().getStringExtra(EXTRA_USER_ID)));

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    private void addLine(LinearLayout layout, String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        layout.addView(textView);
    }

    private static String valueOrNone(String value) {
        return value == null || value.isEmpty() ? "-" : value;
    }
}
