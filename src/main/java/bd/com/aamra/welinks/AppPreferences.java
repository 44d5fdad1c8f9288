/*
 * Stores the app's boolean flags in the private SharedPreferences file "AppPreferences", using one
 * getter and one setter per flag. Each getter returns false until its flag has been written. The
 * ramadan-end flag is read by BootReceiver and RamadanJobService before they schedule anything,
 * and RamadanJobService sets it when the database returns no data. The other three flags are keyed
 * by the numbers 10, 16 and 22 and are handled the same way.
 */
package bd.com.aamra.welinks;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    /**
     * This file name is shared by every method here, so all four flags live in one preferences
     * file.
     */
    private static final String PREFS_FILE_NAME = "AppPreferences";
    private static final String IS_RAMADAN_END = "Is_ramadan_end";
    private static final String IS_NOTIFICATION_10 = "IS_NOTIFICATION_10";
    private static final String IS_NOTIFICATION_16 = "IS_NOTIFICATION_16";
    private static final String IS_NOTIFICATION_22 = "IS_NOTIFICATION_22";

    //get whether ramadan has ended
    public static boolean getRamadanPreference(Context con) {
        SharedPreferences prefs = con.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // A flag that was never written reads as false, so a fresh install counts as ramadan not
        // yet ended.
        return prefs.getBoolean(IS_RAMADAN_END, false);
    }

    //set whether ramadan has ended
    public static void setRamadanPreference(Context con, boolean isRamadanEnd) {
        SharedPreferences prefs = con.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_RAMADAN_END, isRamadanEnd);
        // commit writes to disk before returning, so any read made after this call sees the new
        // value.
        editor.commit();
    }

    //Reminder 1
    public static boolean getRamadanPreference10(Context con) {
        SharedPreferences prefs = con.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Like the other getters, this returns false for a key that was never stored.
        return prefs.getBoolean(IS_NOTIFICATION_10, false);
    }

    public static void setRamadanPreference10(Context con, boolean isShowed) {
        SharedPreferences prefs = con.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_NOTIFICATION_10, isShowed);
        editor.commit();
    }

    //reminder 2
    public static boolean getRamadanPreference16(Context con) {
        SharedPreferences prefs = con.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(IS_NOTIFICATION_16, false);
    }

    public static void setRamadanPreference16(Context con, boolean isShowed) {
        SharedPreferences prefs = con.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_NOTIFICATION_16, isShowed);
        editor.commit();
    }

    //reminder3
    public static boolean getRamadanPreference22(Context con) {
        SharedPreferences prefs = con.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(IS_NOTIFICATION_22, false);
    }

    public static void setRamadanPreference22(Context con, boolean isShowed) {
        SharedPreferences prefs = con.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_NOTIFICATION_22, isShowed);
        editor.commit();
    }


}
