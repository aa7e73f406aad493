/*
 * Wraps android.util.Log with a threshold and a tag shared by the whole process, both held in
 * static fields. Each e/w/i/d/v method compares the stored level with the matching Android
 * priority. Only when the call is at or above the threshold does it build the message with
 * formatLog and forward it under the shared tag. Because level and tag are static, setLevel and
 * setTag affect every caller at once, and messages logged before setTag go out under the default
 * tag.
 */
package com.melmelio.smart.control.common;

public abstract class Log {

    /**
     * Starts at VERBOSE, the lowest Android priority, so every call passes until setLevel raises
     * it; e.g. after setLevel(WARN), e and w still log while i, d and v are dropped.
     */
    private static int level = android.util.Log.VERBOSE;
    private static String tag = "TAG_UNSET";

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int level) {
        Log.level = level;
    }

    public static String getTag() {
        return tag;
    }

    public static void setTag(String tag) {
        Log.tag = tag;
    }

    /**
     * A String sender is used as the prefix itself, any other non-null object gives its simple
     * class name, and null adds no prefix; e.g. sender "Net", format "%d ms", arg 5 gives "Net: 5
     * ms". The pattern is always run through String.format, so a literal percent sign must be
     * written as %%.
     */
    private static String formatLog(Object sender, String msgFormat, Object... args) {
        return String.format("%s%s"
                , (sender instanceof String ? ((String) sender + ": ") : (sender != null ? (sender.getClass().getSimpleName() + ": ") : ""))
                , String.format(msgFormat, args));
    }

    public static void e(Object sender, String msgFormat, Object... args) {
        if (level <= android.util.Log.ERROR)
            android.util.Log.e(tag, formatLog(sender, msgFormat, args));
    }

    /**
     * The Throwable overloads pass t to Android as a separate argument, so its stack trace is
     * logged after the formatted message.
     */
    public static void e(Object sender, Throwable t, String msgFormat, Object... args) {
        if (level <= android.util.Log.ERROR)
            android.util.Log.e(tag, formatLog(sender, msgFormat, args), t);
    }

    public static void w(Object sender, String msgFormat, Object... args) {
        if (level <= android.util.Log.WARN)
            android.util.Log.w(tag, formatLog(sender, msgFormat, args));
    }

    public static void w(Object sender, Throwable t, String msgFormat, Object... args) {
        if (level <= android.util.Log.WARN)
            android.util.Log.w(tag, formatLog(sender, msgFormat, args), t);
    }

    public static void i(Object sender, String msgFormat, Object... args) {
        if (level <= android.util.Log.INFO)
            android.util.Log.i(tag, formatLog(sender, msgFormat, args));
    }

    public static void i(Object sender, Throwable t, String msgFormat, Object... args) {
        if (level <= android.util.Log.INFO)
            android.util.Log.i(tag, formatLog(sender, msgFormat, args), t);
    }

    public static void d(Object sender, String msgFormat, Object... args) {
        if (level <= android.util.Log.DEBUG)
            android.util.Log.d(tag, formatLog(sender, msgFormat, args));
    }

    public static void d(Object sender, Throwable t, String msgFormat, Object... args) {
        if (level <= android.util.Log.DEBUG)
            android.util.Log.d(tag, formatLog(sender, msgFormat, args), t);
    }

    public static void v(Object sender, String msgFormat, Object... args) {
        if (level <= android.util.Log.VERBOSE)
            android.util.Log.v(tag, formatLog(sender, msgFormat, args));
    }

    public static void v(Object sender, Throwable t, String msgFormat, Object... args) {
        if (level <= android.util.Log.VERBOSE)
            android.util.Log.v(tag, formatLog(sender, msgFormat, args), t);
    }
}
