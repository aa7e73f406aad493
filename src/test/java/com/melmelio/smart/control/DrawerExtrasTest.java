/*
 * Exercises three entries of the main screen's drawer against a running Parse server, with
 * Robolectric activities. A class-level setup posts a News object with a random title through the
 * Parse REST API before any test builds MainActivity, so the news entry has something to fetch.
 * The help test sets the signed-in user on the help desk gear and then opens HSHelpActivity from
 * the intent the drawer started. The news test polls until the entry shows, opens the reader and
 * checks that the badge clears after a pause and resume. The debug test drives
 * DebugIpAddressClickListener's dialog and reads the ini file it writes, and each test signs in a
 * fresh user through Home.signIn.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melnerix.helpstack.HSHelpActivity;
import com.melnerix.helpstack.HSHelpStack;
import com.melnerix.helpstack.gears.HSHappyfoxGear;
import com.parse.ParseUser;

import org.ini4j.Wini;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/** The help desk, the news reader and the debug log target from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerExtrasTest {

    /**
     * The random suffix makes the title unique to this run, so the reader's title can only match
     * this run's post, even if earlier runs left other news on the server.
     */
    private static final String NEWS_TITLE = "News " + UUID.randomUUID();

    /** The news is on the server before the application starts and fetches it. */
    @BeforeClass
    public static void publishNews() throws Exception {
        // Posts straight to the Parse REST endpoint instead of going through the SDK; the
        // application id and client key headers must be ones the server accepts.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/classes/News").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Parse-Application-Id", "smartcontrol");
        connection.setRequestProperty("X-Parse-Client-Key", "smartcontrol-client");
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"language\":\"en\",\"title\":\"" + NEWS_TITLE + "\",\"body\":\"New lights are supported\",\"url\":\"http://127.0.0.1/news\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Parse answers 201 Created for a new object; any other code fails the whole class before
        // a test runs.
        assertEquals(201, connection.getResponseCode());
    }

    @Test
    public void helpOpensWithTheSignedInUser() throws Exception {
        ParseUser user = Home.signIn();
        // The gear is filled in before MainActivity is built, and the test then looks for the
        // email and the user's full name among the help screen's visible texts.
        HSHappyfoxGear gear = HSHelpStack.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getGear();
        gear.setParseUserId(user.getObjectId());
        gear.setParseUserEmail(user.getUsername());
        gear.setParseUserFirstName("Ada");
        gear.setParseUserLastName("Lovelace");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Home.idle();
        // The click only records a started intent, since Robolectric does not launch it, so
        // HSHelpActivity is built from that intent here.
        main.findViewById(R.id.drawer_help).performClick();
        Intent help = Shadows.shadowOf(main).getNextStartedActivity();
        HSHelpActivity screen = Robolectric.buildActivity(HSHelpActivity.class, help).setup().get();
        List<String> texts = Home.texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Email: " + user.getUsername()));
        assertTrue(texts.toString(), texts.contains("User: Ada Lovelace"));
    }

    @Test
    public void newsShownInDrawerOpensInReaderAndIsMarkedRead() throws Exception {
        Home.signIn();
        // The controller is kept so that the same activity can be paused and resumed later, which
        // is when the badge is checked again.
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView news = main.findViewById(R.id.drawer_news);
        // The news arrives off the main looper, so this waits up to 100 rounds of 100 ms (about 10
        // seconds), draining the main looper each round, until the entry becomes visible.
        for (int i = 0; i < 100 && news.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            Home.idle();
        }
        assertEquals(View.VISIBLE, news.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer_news_count_badge).getVisibility());

        news.performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        NewsReaderActivity reader = Robolectric.buildActivity(NewsReaderActivity.class, intent).setup().get();
        assertEquals(NEWS_TITLE, String.valueOf(reader.getTitle()));
        assertTrue(Home.texts(reader.getWindow().getDecorView()).contains("New lights are supported"));

        // The badge is expected to be GONE only after this pause and resume; opening the reader on
        // its own is not what the check covers.
        controller.pause().resume();
        assertEquals(View.GONE, main.findViewById(R.id.drawer_news_count_badge).getVisibility());
    }

    @Test
    public void debugTargetIsWrittenToAndRemovedFromTheLogIni() throws Exception {
        Home.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Home.idle();
        DebugIpAddressClickListener listener = new DebugIpAddressClickListener(main);
        // The ini file lives in the app's files directory and is read back with ini4j after each
        // save.
        File ini = new File(main.getFilesDir(), "_awLog.com.awox.smart.control.ini");

        // A null view is passed because the listener is called directly instead of from a drawer
        // click, and the dialog it shows is then fetched from ShadowDialog.
        listener.onClick(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("192.168.1.20");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
        assertEquals("192.168.1.20", new Wini(ini).get("awlogd", "target"));

        // On reopening, the saved target must already be in the field; saving it empty must remove
        // the key, so the second read returns null.
        listener.onClick(null);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.edit_text);
        assertEquals("192.168.1.20", text.getText().toString());
        text.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
        assertNull(new Wini(ini).get("awlogd", "target"));
    }
}
