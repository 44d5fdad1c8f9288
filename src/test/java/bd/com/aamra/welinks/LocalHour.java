/*
 * Fakes the device's hour by moving the JVM default time zone, not the clock, and builds the date
 * key the app looks up.
 */
package bd.com.aamra.welinks;

import java.util.Calendar;
import java.util.TimeZone;

/** Picks the device's local hour, as the app reads it through Calendar.getInstance(). */
final class LocalHour {
    private LocalHour() {
    }

    /** Sets the default time zone so that the local time now is half past the given hour. */
    static void set(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        // Offsets from -10:00 to +13:59, as real time zones have, keep the date near UTC's.
        int offset = Math.floorMod(hour * 60 + 30 - now + 600, 24 * 60) - 600;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** Today's node under "ramadan": day, 1-based month and year, unpadded. */
    static String todayNode() {
        Calendar c = Calendar.getInstance();
        return "" + c.get(Calendar.DAY_OF_MONTH) + (c.get(Calendar.MONTH) + 1) + c.get(Calendar.YEAR);
    }
}
