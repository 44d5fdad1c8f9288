/*
 * Schedules RamadanJobService on any broadcast it receives, unless the stored ramadan-end flag is
 * already set.
 */
package bd.com.aamra.welinks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver to schedule the RamadanJobService unless ramadan has ended.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "HHIntConReceiverHH";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!AppPreferences.getRamadanPreference(context)) {
            // Job id 0 is reused, so this replaces any pending run.
            Util.scheduleJob(context);
        }
    }
}
