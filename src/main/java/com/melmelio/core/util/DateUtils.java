/*
 * Time and date helpers. They cover delays to a clock time or between two hours, and conversion
 * between timestamps and a seven-byte layout (year low byte, year high byte, month, day, hour,
 * minute, second). They also do day arithmetic and build day labels. Byte-based methods pad short
 * arrays with zeros through Arrays.copyOf; dateIsPassed prepends the current year before decoding
 * through bytesToTime. Labels use shared static SimpleDateFormat instances in the default locale
 * and time zone, except dayTimeTimeZoneFormat, which the static block sets to GMT.
 */
package com.melmelio.core.util;

import android.content.Context;

import com.melmelio.core.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    private static final long SECOND_MS = 1000;
    private static final long MINUTE_MS = SECOND_MS * 60;
    private static final long HOUR_MS = MINUTE_MS * 60;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DAY_MS = HOUR_MS * 24;

    public static SimpleDateFormat dayAndMonthHourFormat = new SimpleDateFormat("EEE HH:mm");
    public static SimpleDateFormat dayAndMonthHourOnlyFormat = new SimpleDateFormat("EEE HH:00");
    public static SimpleDateFormat dayAndMonthFormat = new SimpleDateFormat("dd-MM");
    public static SimpleDateFormat dayFormat = new SimpleDateFormat("EEE");
    /**
     * The Z is a quoted literal, not a zone pattern, so the text is only correct because the
     * static block sets this formatter to GMT.
     */
    public static SimpleDateFormat dayTimeTimeZoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    public static SimpleDateFormat dayNameAndMonthHourFormat = new SimpleDateFormat("EEE dd MMM HH:mm:ss");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    static {
        dayTimeTimeZoneFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Returns milliseconds until the next occurrence of hourOfDay:minute in the default time zone.
     */
    public static long delay(int hourOfDay, int minute) {
        //Delay in ms
        long delay;
        Calendar clock = Calendar.getInstance();
        // Matching the current hour and minute returns 0 instead of a full day, even partway
        // through that minute.
        if (hourOfDay == clock.get(Calendar.HOUR_OF_DAY) && minute == clock.get(Calendar.MINUTE)) {
            delay = 0;
        } else {

            clock.set(Calendar.HOUR_OF_DAY, hourOfDay);
            clock.set(Calendar.MINUTE, minute);
            clock.set(Calendar.SECOND, 0);
            clock.set(Calendar.MILLISECOND, 0);

            // Seconds and milliseconds were zeroed, so the target is the exact start of that
            // minute today.
            delay = clock.getTimeInMillis() - System.currentTimeMillis();

            // A target already past today rolls over to tomorrow. For example, at 10:30 a target
            // of 09:00 gives -1.5 h, plus 24 h, which is 22.5 h.
            if (delay < 0) {
                delay = delay + TimeUnit.DAYS.toMillis(1);
            }
        }
        return delay;
    }

    /**
     * Return the number of minutes from start to end, wrapping to the next day when end is not after start
     *
     * @param start the start hour
     * @param end the end hour
     * @return the delay in minutes
     */
    public static int delay(Hour start, Hour end) {
        //Delay in minutes
        int delay;
        //If start are equals end, we set the whole day
        if (start.hourOfDay == end.hourOfDay && start.minute == end.minute) {
            delay = (int) TimeUnit.DAYS.toMinutes(1);
        } else {

            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            startDate.set(Calendar.HOUR_OF_DAY, start.hourOfDay);
            startDate.set(Calendar.MINUTE, start.minute);
            endDate.set(Calendar.HOUR_OF_DAY, end.hourOfDay);
            endDate.set(Calendar.MINUTE, end.minute);

            // Both calendars keep today's date and the current seconds. For example, start 22:00
            // and end 06:00 give -960 minutes here.
            delay = (int) ((endDate.getTimeInMillis() - startDate.getTimeInMillis()) / 60000L);

            // When end is not after start, a day is added, so the example above becomes -960 +
            // 1440 = 480 minutes.
            if (!startDate.before(endDate)) {
                //Next day
                delay += TimeUnit.DAYS.toMinutes(1);
            }
        }
        return delay;
    }

    /**
     * Adds delay minutes to start and keeps only hour and minute, so the day wraps: 22:00 plus 480
     * gives 06:00.
     */
    public static Hour delayToHour(Hour start, int delay) {
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, start.hourOfDay);
        end.set(Calendar.MINUTE, start.minute);
        end.add(Calendar.MINUTE, delay);
        return new Hour(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
    }

    public static String format(String template, long time) {
        Date date = new Date(time);
        // A fresh formatter is made on each call with Locale.US, so the digits in the numeric
        // fields parsed by timeToBytes are ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat(template, Locale.US);
        return sdf.format(date);
    }

    public static byte[] timeToBytes(long time) {
        String year = format("yyyy", time);
        String month = format("MM", time);
        String day = format("dd", time);
        String hour = format("HH", time);
        String minute = format("mm", time);
        String sec = format("ss", time);
        // The year is split as year % 256 then year / 256, low byte first; month is 1 to 12, and
        // all fields use the default time zone.
        return new byte[]{
                (byte)((Integer.parseInt(year) % 256)),(byte)(Integer.parseInt(year) / 256),
                (byte)Integer.parseInt(month), (byte)Integer.parseInt(day),
                (byte) Integer.parseInt(hour), (byte) Integer.parseInt(minute), (byte) Integer.parseInt(sec)};
    }

    public static long bytesToTime(byte[] value) {
        // Missing trailing fields become 0, and each byte is masked with 0xFF so values above 127
        // decode as unsigned.
        value = Arrays.copyOf(value, 7);
        int year = (value[0] & 0xFF) + ((value[1] & 0xFF) * 256);
        String month = String.valueOf(value[2] & 0xFF);
        String day = String.valueOf(value[3] & 0xFF);
        String hour = String.valueOf(value[4] & 0xFF);
        String minute = String.valueOf(value[5] & 0xFF);
        String sec = String.valueOf(value[6] & 0xFF);
        String fullDate = String.valueOf(month + " "
                + day + " "
                + year + " "
                + hour + ":"
                + minute + ":"
                + sec);
        SimpleDateFormat sdf = new SimpleDateFormat("MM dd yyyy HH:mm:ss", Locale.US);
        // If parsing fails, the stack trace is printed and the current time is returned instead.
        Date d = new Date();
        try {
            d = sdf.parse(fullDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d.getTime();
    }

    public static boolean dateIsPassed(byte[] value) {
        // Expects month, day, hour, minute and second; shorter input is padded with zeros.
        value = Arrays.copyOf(value, 5);
        byte[] newValue = new byte[7];
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // The current year is written in the same low-byte-first layout, so bytesToTime can decode
        // the combined seven bytes.
        newValue[0] = (byte) (((currentYear) % 256));
        newValue[1] = (byte) ((currentYear) / 256);
        System.arraycopy(value, 0, newValue, 2, value.length);
        value = newValue;
        long inMillis = bytesToTime(value);
        long now = System.currentTimeMillis();
        return inMillis < now;
    }

    /**
     * Expects hour then minute in value[0] and value[1], compared with the current clock.
     */
    public static boolean hourIsPassed(byte[] value) {
        value = Arrays.copyOf(value, 3);
        Calendar now = Calendar.getInstance();

        // The time counts as passed if its hour is earlier, or the hour is not later and the
        // minute is not later. At 14:30, 14:30 and 13:59 are passed and 14:31 is not.
        return (value[0] < now.get(Calendar.HOUR_OF_DAY) || value[0] <= now.get(Calendar.HOUR_OF_DAY) && value[1] <= now.get(Calendar.MINUTE));
    }

    public static byte[] incrementDay(byte[] date) {
        // Arrays.copyOf returns a new array, so the caller's array is not changed. Input is month
        // (1-based) then day.
        date = Arrays.copyOf(date, 2);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, date[0] - 1);
        calendar.set(Calendar.DAY_OF_MONTH, date[1]);
        // Uses the current year, so a month end or leap day rolls correctly: 12/31 becomes 1/1.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        date[0] = (byte) (calendar.get(Calendar.MONTH) + 1);
        date[1] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        return date;
    }


    public static Date getDayBefore(Date date) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    public static Date getDateFrom(Date date, int nbOfDays) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, nbOfDays);
        return calendar.getTime();
    }

    public static Date addDays(Date date, int nbOfDays) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, nbOfDays);
        return calendar.getTime();
    }

    public static String getDayMonthHourLabel(Date date) {
        return dayAndMonthHourFormat.format(date);
    }

    public static String getDayMonthHourOnlyLabel(Date date) {
        return dayAndMonthHourOnlyFormat.format(date);
    }

    public static String getDayMonthLabel(Date date) {
        return dayAndMonthFormat.format(date);
    }

    public static String getDayLabel(Date date) {
        return dayFormat.format(date);
    }

    /**
     * day follows Calendar.DAY_OF_WEEK numbering, where 1 is Sunday and 7 is Saturday. Any other
     * value returns text that includes the number.
     */
    public static String getDayLabel(int day) {
        String ret = "";
        switch (day) {
            case 1: ret = "SUN";
                break;
            case 2: ret = "MON";
                break;
            case 3: ret = "TUE";
                break;
            case 4: ret = "WED";
                break;
            case 5: ret = "THU";
                break;
            case 6: ret = "FRI";
                break;
            case 7: ret = "SAT";
                break;
            default: ret = "UNKOWN DAY : " + day;
                break;
        }
        return ret;
    }

    /**
     * Here number 1 is Monday through 7 is Sunday, regardless of the Calendar numbering used
     * above.
     */
    public static String weekDay(int number) {
        Locale l = Locale.getDefault();
        Calendar c = Calendar.getInstance(l);
        int weekDay = c.get(Calendar.DAY_OF_WEEK);
        if (weekDay != Calendar.MONDAY) {
            // Moves forward to the next Monday. On Wednesday (4) this is ((7 - 4) + 2) % 7 = 5
            // days, and on Sunday (1) it is 1 day.
            int dayToAdd = ((7 - weekDay) + Calendar.MONDAY) % 7;
            c.add(Calendar.DAY_OF_YEAR, dayToAdd);
        }
        c.add(Calendar.DAY_OF_YEAR, number - 1);
        String dayText = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, l);
        // Names of four or more characters are cut to three, then upper-cased in the default
        // locale.
        if (dayText.length() >= 4)
            dayText = dayText.substring(0, 3);
        return dayText.toUpperCase();
    }

    public static String weekDay(Context context, int number) {
        int res;
        switch(number) {
            case 1:
                res = R.string.monday_short;
                break;
            case 2:
                res = R.string.tuesday_short;
                break;
            case 3:
                res = R.string.wednesday_short;
                break;
            case 4:
                res = R.string.thursday_short;
                break;
            case 5:
                res = R.string.friday_short;
                break;
            case 6:
                res = R.string.saturday_short;
                break;
            // Any number outside 1 to 6, including 7 and 0, maps to Sunday.
            default:
                res = R.string.sunday_short;
                break;
        }
        return context.getString(res);
    }

    /**
     * The order of the arguments does not matter, and the result is truncated to whole days: 36
     * hours apart gives 1.
     */
    public static long getDaysBetween(Date date1, Date date2) {
        // Get the represented date in milliseconds
        long milis1 = date1.getTime();
        long milis2 = date2.getTime();

        // Calculate difference in milliseconds
        long diff = Math.abs(milis2 - milis1);

        // Calculate difference in days
        long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        return days;
    }

}
