package com.melmelio.smart.control.cloud;

import static org.junit.Assert.fail;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ISyncContext;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.SyncResult;
import android.app.Dialog;
import android.widget.TextView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBinder;
import android.os.Process;
import android.os.Bundle;

import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.cloud.SyncAdapter;
import java.lang.reflect.Field;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.smart.control.LoginActivity;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Helpers of the cloud tests: accounts on the local Parse server (stubs/parse-server), the mail
 * links its mail stand-in writes, bounded waits that idle the main looper while Parse's background
 * tasks run, and the part of Android's sync framework that runs a requested sync, or the upload
 * sync of a local change, through the app's SyncService.
 */
public final class CloudTestSupport {

    public static final String PASSWORD = "Password1";
    public static final String ACCOUNT_TYPE = "com.melmelio";
    private static final String MAIL_FILE = "/tmp/smartcontrol-parse/mail.log";

    private CloudTestSupport() {
    }

    public static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 12) + "@example.com";
    }

    /** Waits up to 20 s for the condition, idling the main looper. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The message of the dialog shown last, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** After a test: lets the Parse calls still under way end (bounded), then forgets their user. */
    public static void tearDown() throws Exception {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        reset();
    }

    /** Forgets the signed-in Parse user, the app's logged-out flags and the system accounts. */
    public static void reset() throws Exception {
        ParseUser.logOut();
        // The sync adapter of an earlier test's application would still read that test's database.
        Field adapter = SyncAdapter.class.getDeclaredField("sInstance");
        adapter.setAccessible(true);
        adapter.set(null, null);
        AccountUtils.mIsLoggedOut = false;
        AccountUtils.mDeletedAccount = false;
        // A password change made in an earlier test would be signed in again by the next login screen.
        LoginActivity.setPasswordChangedByMeFlag(false, "", "");
        android.accounts.AccountManager am = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
        for (Account account : am.getAccountsByType(ACCOUNT_TYPE)) {
            am.removeAccountExplicitly(account);
        }
    }

    /** A new account on the server, its e-mail verified through the mailed link when asked; nobody is signed in after. */
    public static String newUser(boolean verified) throws Exception {
        String email = newEmail();
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(PASSWORD);
        // as the app's sign-up screens make it
        user.put("firstName", "Zoe");
        user.put("lastName", "Martin");
        user.signUp();
        ParseUser.logOut();
        if (verified) {
            followMailLink(email, "verify");
        }
        return email;
    }

    /** Opens the last link of that type that the server's mail stand-in wrote for the address. */
    public static void followMailLink(String email, String type) throws Exception {
        String link = mailLink(email, type);
        if (link == null) {
            fail("no " + type + " mail for " + email);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        int code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) {
                in.readAllBytes();
            }
        }
        if (code >= 400) {
            fail("link answered " + code);
        }
    }

    public static String mailLink(String email, String type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            List<String> lines = Files.readAllLines(Paths.get(MAIL_FILE), StandardCharsets.UTF_8);
            for (int i = lines.size() - 1; i >= 0; i--) {
                JSONObject line = new JSONObject(lines.get(i));
                if (email.equals(line.optString("to")) && type.equals(line.optString("type"))) {
                    return line.getString("link");
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public static int mailCount(String email, String type) throws Exception {
        int count = 0;
        for (String l : Files.readAllLines(Paths.get(MAIL_FILE), StandardCharsets.UTF_8)) {
            JSONObject line = new JSONObject(l);
            if (email.equals(line.optString("to")) && type.equals(line.optString("type"))) {
                count++;
            }
        }
        return count;
    }

    /** Ends the session on the server, as a log-out from elsewhere or a revocation does; the app keeps its copy. */
    public static void revokeSession(String sessionToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Parse-Application-Id", "smartcontrol");
        connection.setRequestProperty("X-Parse-Client-Key", "smartcontrol-client");
        connection.setRequestProperty("X-Parse-Session-Token", sessionToken);
        if (connection.getResponseCode() != 200) {
            fail("log-out answered " + connection.getResponseCode());
        }
    }

    public static Account account() {
        Account[] accounts = AccountManager.getInstance(RuntimeEnvironment.getApplication()).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /** The system account of a signed-in user as log-in leaves it: set to sync automatically. */
    public static Account addAccount(ParseUser user) {
        Account account = new Account(user.getEmail(), ACCOUNT_TYPE);
        android.accounts.AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, PASSWORD, null);
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, true);
        return account;
    }

    /**
     * What Android's sync framework does with the changes notified under the app's authority with
     * syncToNetwork: one upload sync, through SyncService, of each account of the app that syncs
     * automatically. Returns false when no such change was notified since the last call, or no
     * account syncs automatically.
     */
    public static boolean runUploadSync() throws Exception {
        List<ShadowContentResolver.NotifiedUri> notified =
                Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getNotifiedUris();
        if (!notified.removeIf(change -> change.syncToNetwork && HomeContract.AUTHORITY.equals(change.uri.getAuthority()))) {
            return false;
        }
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        boolean ran = false;
        for (Account account : AccountManager.getInstance(RuntimeEnvironment.getApplication()).getAccountsByType(ACCOUNT_TYPE)) {
            if (ContentResolver.getMasterSyncAutomatically() && ContentResolver.getSyncAutomatically(account, HomeContract.AUTHORITY)) {
                runSync(account, extras);
                ran = true;
            }
        }
        return ran;
    }

    /**
     * What Android's sync framework does with a sync request of the app's authority: binds the
     * app's SyncService and starts the sync with the request's extras, then waits for its end.
     * Returns false when nothing was requested.
     */
    public static boolean runRequestedSync(Account account) throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, HomeContract.AUTHORITY);
        if (status == null || status.syncRequests == 0) {
            return false;
        }
        Bundle extras = status.syncExtras;
        status.syncRequests = 0;
        runSync(account, extras);
        return true;
    }

    /** Runs one sync through SyncService, as the framework does for an account it syncs on its own. */
    public static void runSync(Account account, Bundle extras) throws Exception {
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter")));
        AtomicBoolean finished = new AtomicBoolean();
        // The adapter takes start requests from the system only.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.set(true);
            }
        }, HomeContract.AUTHORITY, account, extras != null ? extras : new Bundle());
        ShadowBinder.setCallingUid(Process.myUid());
        await("the sync thread", finished::get);
    }

    /** A full sync (download and upload) as the framework runs it for an account with automatic sync. */
    public static void runFullSync(Account account) throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
        runSync(account, extras);
    }
}
