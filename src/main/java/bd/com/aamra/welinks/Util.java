/*
 * Queues RamadanJobService with the platform JobScheduler under job id 0, so each call replaces
 * any pending run instead of adding another.
 */
package bd.com.aamra.welinks;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public class Util {
    public static boolean isRamadanEnd = false;

    /**
     * Schedules the RamadanJobService
     */
    public static void scheduleJob(Context context) {
        ComponentName serviceComponent = new ComponentName(context, RamadanJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        // 1*60*30*1000 is 1,800,000 ms. Because the deadline equals this latency, the job becomes
        // due at about 30 minutes, even if the network requirement is not yet met.
        builder.setMinimumLatency(1*60*30 * 1000); // wait at least 30min
        builder.setOverrideDeadline(1*60*30 * 1000); // maximum delay 30min
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY); // require any network
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }
}
