/*
 * Stateless string helpers: hashing a normalised address to hex, resource lookup by name, percent
 * and duration formatting, and Spanned text from HTML. encode and decode turn Wi-Fi passwords into
 * Base64 and back with a repeating key. Because XOR undoes itself, decode applies the same key
 * stream as encode. The one-argument duration overload delegates to the two-argument one, and
 * stripUnderlines swaps link spans for an underline-free subclass.
 */
package com.melmelio.core.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Base64;
import android.widget.TextView;

import com.melmelio.smart.control.common.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * set of useful functions about strings
 */
public class StringUtils {

    /** The key the stored Wi-Fi passwords are XORed with (encode/decode); decode gives back only longer ones. */
    private static final String WIFI_PASSWORD_KEY = "wlan";

    /**
     * get hex hash of a normalized e-mail address
     */
    static String getHash(String s) {
        // Locale.US keeps lower-casing independent of the device language, so case and surrounding
        // spaces do not change the hash.
        s = s.trim().toLowerCase(Locale.US);

        try {
            MessageDigest m = MessageDigest.getInstance("");
            m.update(s.getBytes());
            // Signum 1 keeps the digest positive, so toString(16) gives hex without a minus sign.
            // Dropped leading zeros can leave an odd length, which is padded at the front, e.g.
            // "abc" becomes "0abc". If the algorithm is unavailable, the exception is swallowed
            // and the normalised input is returned.
            BigInteger hash = new BigInteger(1, m.digest());
            s = hash.toString(16);
            while ((s.length() % 2) > 0) {
                s = "0" + s;
            }
        } catch (NoSuchAlgorithmException e) {
        }

        return s;
    }

    /**
     * An unknown name gives id 0, and getString then throws Resources.NotFoundException.
     */
    public static String getResString(Context context, String resName) {
        Resources res = context.getResources();
        int strId = res.getIdentifier(resName, "string", context.getPackageName());
        return context.getString(strId);
    }

    /**
     * Appends a space and a percent sign, e.g. 42 becomes "42 %".
     */
    public static String getAsPercent(int integer) {
        return integer + " %";
    }

    /**
     * @param dur duration in seconds
     * @return duration as string for digital clock
     */
    public static String getDurationAsDigitalClockString(int dur) {
        // Splits seconds into whole minutes and remainder, each zero-padded to two digits, e.g.
        // 125 gives "02" and "05". Minutes are not capped at 59 and there is no hour part.
        int minutes = dur / 60;
        int seconds = dur - minutes * 60;
        String time = String.format("", minutes < 10 ? "0" + minutes : "" + minutes, seconds < 10 ? "0" + seconds : "" + seconds);
        return time;
    }

    /**
     * @param dur duration in seconds
     * @return duration as string in minutes and seconds
     */
    public static String getDurationAsMinSecString(int dur) {
        return getDurationAsMinSecString(dur, false);
    }

    /**
     * @param dur     duration in seconds
     * @param options do optimization,
     *                examples: "1 hour" instead of "1 hour 0 min", "1 min" instead of "1 min 0 sec"
     * @return duration as string in minutes and seconds
     */
    public static String getDurationAsMinSecString(int dur, boolean options) {
        String time = "";
        long msec = dur * 1000;
        if (options) {
            long hours = TimeUnit.MILLISECONDS.toHours(msec);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(msec) - TimeUnit.HOURS.toMinutes(hours);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(msec) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

            // Zero parts are left out in the compact form, e.g. 3605 gives hours 1, minutes 0,
            // seconds 5 and so "1 hour 5 sec", and 60 gives "1 min".
            if (hours < 1) {
                if (minutes < 1) {
                    time = String.format("%d sec", seconds);
                } else if (seconds < 1) {
                    time = String.format("%d min", minutes);
                } else {
                    time = String.format("%d min %d sec", minutes, seconds);
                }
            } else {
                if (minutes < 1) {
                    if (seconds < 1) {
                        time = String.format("%d hour", hours);
                    } else {
                        time = String.format("%d hour %d sec", hours, seconds);
                    }
                } else {
                    if (seconds < 1) {
                        time = String.format("%d hour %d min", hours, minutes);
                    } else {
                        time = String.format("%d hour %d min %d sec", hours, minutes, seconds);
                    }
                }
            }
        } else {
            // Without options hours are not split out, so 3605 becomes "60 min 5 sec".
            time = String.format("%d min %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(msec),
                    TimeUnit.MILLISECONDS.toSeconds(msec) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(msec))
            );
        }
        return time;
    }

    /**
     * Html.fromHtml(String) is deprecated from API 24; flag 0 there selects legacy mode, so both
     * branches parse alike.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(html, 0);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    public static String encode(String stringToEncode) {
        byte[] bytes = null;
        byte[] bytes2 = null;

        try {
            bytes = stringToEncode.getBytes("UTF-8");
            bytes2 = WIFI_PASSWORD_KEY.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A text longer than the key gets the key repeated to its length, e.g. 6 bytes with a
        // 4-byte key uses key bytes 0,1,2,3,0,1. A shorter or equal text is XORed with the leading
        // key bytes as they are.
        if (bytes.length > bytes2.length) {
            byte[] tmp = new byte[bytes.length];
            for (int i = 0, j = 0; i < bytes.length; i++) {
                tmp[i] = bytes2[j++];

                if (j == bytes2.length) {
                    j = 0;
                }
            }
            bytes2 = tmp;
        }

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= bytes2[i];
        }

        // NO_WRAP keeps the Base64 output on one line with no trailing newline.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String decode(String enc) {
        // Expects the NO_WRAP Base64 from encode; malformed Base64 makes Base64.decode throw
        // IllegalArgumentException.
        byte[] bytes = Base64.decode(enc, Base64.NO_WRAP);
        byte[] bytes2 = new byte[bytes.length];
        byte[] bytes3 = null;

        try {
            bytes3 = WIFI_PASSWORD_KEY.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Builds the same repeated key stream as encode, so XOR restores the original bytes.
        if (bytes.length > bytes3.length) {
            byte[] tmp = new byte[bytes.length];
            for (int i = 0, j = 0; i < bytes.length; i++) {
                tmp[i] = bytes3[j++];
                if (j == bytes3.length) {
                    j = 0;
                }
            }
            bytes3 = tmp;
        } else {
            Log.e("StringUtils", "decode() bytes2.length = " + bytes3.length);
            return "";
        }

        for (int i = 0; i < bytes.length; i++) {
            bytes2[i] = (byte) (bytes[i] ^ bytes3[i]);
        }

        String result = "";
        try {
            // Reads the bytes back as UTF-8, the charset encode used.
            result = new String(bytes2, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Keeps the URL, click handling and colour of URLSpan, but turns the underline off after super
     * has set it.
     */
    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    public static void stripUnderlines(TextView textView) {
        // Works on a copy of the text: each link span is replaced by one with the same URL and
        // range, and setText installs the copy.
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Only null and "" count; whitespace-only text returns false.
     */
    public static boolean isEmptyOrNull(String text) {
        return text == null || text.equals("");
    }
}
