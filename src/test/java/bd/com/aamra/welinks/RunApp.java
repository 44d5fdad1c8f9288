/*
 * Plays the Android system for one run: opens the launcher activity, drops all jobs as a reboot
 * would, sends the boot broadcast, then twice runs whatever job id 0 is pending and prints each
 * step. Each pass cancels the job, builds the service class its JobInfo names, starts it, waits
 * for jobFinished, then lists and taps every posted notification before clearing them, so the
 * second pass shows what the first rescheduled. The database file and hour come from system
 * properties, and the hour is set before anything reads the clock.
 */
package bd.com.aamra.welinks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * The start command: runs the app under Robolectric, its host here, doing the Android system's
 * part: mvn -q -Prun test -Dfirebase.database.json=FILE -Dhour=H. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private Application app;
    private JobScheduler scheduler;
    private NotificationManager notifications;

    @Test
    public void run() throws Exception {
        // A missing or non-numeric hour property makes parseInt throw NumberFormatException,
        // ending the run before the app starts.
        LocalHour.set(Integer.parseInt(System.getProperty("hour")));
        app = RuntimeEnvironment.getApplication();
        scheduler = app.getSystemService(JobScheduler.class);
        notifications = app.getSystemService(NotificationManager.class);
        System.out.println("local time: " + Calendar.getInstance().getTime() + ", database: " + System.getProperty("firebase.database.json"));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // start builds whatever activity the intent names, so the launch goes through the
        // manifest's launcher entry.
        start(launch);
        System.out.println("launch: " + launch.getComponent().getShortClassName() + " opened; " + heldJob());

        // Jobs are not persisted, so a reboot leaves none until BootReceiver schedules one.
        scheduler.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("boot: " + heldJob());

        // Two passes show one run of the booted job and then whether that run kept the chain
        // going.
        for (int pass = 1; pass <= 2; pass++) {
            runHeldJob(pass);
        }
    }

    private void runHeldJob(int pass) throws Exception {
        JobInfo job = scheduler.getPendingJob(0);
        if (job == null) {
            System.out.println("pass " + pass + ": no job held, nothing runs");
            return;
        }
        // Cancelling first, as a one-shot job leaves the queue when it runs, means any job seen
        // afterwards was scheduled by this run.
        scheduler.cancel(job.getId());
        // The class comes from the JobInfo, so the service run is whichever one the app scheduled.
        JobService service = (JobService) Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        boolean result = service.onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        // A job that returns true goes on off the main thread until it calls jobFinished.
        for (int i = 0; result && i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(100);
        }
        System.out.println("pass " + pass + ": onStartJob returned " + result + (result ? ", jobFinished " + (shadowOf(service).getIsJobFinished() ? "called" : "not called") : ""));
        // Lists only this pass's notifications, since the previous pass cleared the shadow's list.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            NotificationChannel channel = notifications.getNotificationChannel(n.getChannelId());
            Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("  notification on " + n.getChannelId() + " (\"" + channel.getName() + "\", importance " + channel.getImportance() + ")"
                    + ": title " + quoted(n.extras.getCharSequence(Notification.EXTRA_TITLE)) + ", text " + quoted(n.extras.getCharSequence(Notification.EXTRA_TEXT))
                    + ", picture " + (picture == null ? "none" : picture.getWidth() + "x" + picture.getHeight())
                    + ", tap opens " + tap.getComponent().getShortClassName() + " with extras " + tap.getExtras());
            // Starting the saved intent stands for the user's tap.
            Activity opened = start(tap);
            // Null when the opened activity's layout has no tvTime, and then nothing is printed
            // for it.
            TextView time = opened.findViewById(R.id.tvTime);
            System.out.println("  tapped: " + tap.getComponent().getShortClassName() + " opened"
                    + (time == null ? "" : ", tvTime shows " + quoted(time.getText())));
        }
        // The notifications are auto-cancel, so the taps dismissed them.
        notifications.cancelAll();
        System.out.println("  " + heldJob());
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static String quoted(CharSequence text) {
        return text == null ? "none" : "\"" + text + "\"";
    }

    /**
     * Times print in whole minutes: a 1,800,000 ms latency shows as 30 min.
     */
    private String heldJob() {
        JobInfo job = scheduler.getPendingJob(0);
        return job == null ? "no job held" : "job held: id " + job.getId() + ", " + job.getService().getShortClassName()
                + ", latency " + job.getMinLatencyMillis() / 60000 + " min, deadline " + job.getMaxExecutionDelayMillis() / 60000
                + " min, network " + (job.getNetworkType() == JobInfo.NETWORK_TYPE_ANY ? "any" : job.getNetworkType());
    }
}
