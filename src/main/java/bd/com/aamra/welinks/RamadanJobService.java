/*
 * Runs as a scheduled job that, in three set hours of the day, reads the "ramadan" node from
 * Firebase Realtime Database once and posts a notification for today's date child. onStartJob
 * checks the stored ramadan-end flag, builds today's key and hour, starts the read and reschedules
 * itself through Util.scheduleJob, so runs chain about 30 minutes apart. The read's callback
 * passes the data to collectNotificationData on a new thread, which chooses the post by hour. At
 * 16 it downloads a picture through getBitmapfromUrl for showNotification; at 10 and 22 it hands
 * the time text to NotificationActivity through showNotificationForTime. An absent or empty node
 * sets the end flag, which stops the chain at the next start.
 */
package bd.com.aamra.welinks;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class RamadanJobService extends JobService {
    private static final String TAG = "SyncService";
    private FirebaseDatabase mFireBaseDatabase;
    ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
    /**
     * Every post from this service uses this one id, so a new post replaces any earlier one that
     * is still showing.
     */
    int notificationId = 140538;
    private static final String ADMIN_CHANNEL_ID = "admin_channel";
    private NotificationManager notificationManager;
    String generalNotification = "notify";
    /**
     * Static and rewritten on each start, this is what onStartJob returns: true whenever the end
     * flag is unset, false once it is set.
     */
    public static boolean isSentData = true;


    @Override
    public boolean onStartJob(JobParameters params) {
        // Once the end flag is set, the job neither reads nor reschedules, so the chain of runs
        // ends here.
        if (!AppPreferences.getRamadanPreference(this)) {
            Log.d("_da_", "RamadanJobService:onStartJob:start ddddddddd");
            isSentData = true;
            final Calendar c = Calendar.getInstance();
            final int day = c.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from 0, so adding 1 turns July's 6 into 7.
            final int month = c.get(Calendar.MONTH) + 1;
            final int year = c.get(Calendar.YEAR);

            // The numbers are joined without padding or separators: day 5 and month 7 give "57"
            // followed by the four-digit year, and day 15 with month 11 gives "1511" followed by
            // the year. Child keys under "ramadan" are compared against this form.
            final String dateNode = "" + day + month + year;
            final int hour = c.get(Calendar.HOUR_OF_DAY);

            // Only these three hours post. Because runs come about 30 minutes apart, one hour can
            // see two runs, and the second post replaces the first under the shared
            // notificationId.
            if (hour == 10 || hour == 16 || hour == 22) {
                Log.d("_da_", "**************hour :" + hour);
                mFireBaseDatabase = FirebaseDatabase.getInstance();
                // A single-value read fetches the whole "ramadan" subtree once, so every date
                // child is downloaded on each posting run.
                DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("ramadan");
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The value is null when the node is absent, and collectNotificationData
                        // treats that as the end of ramadan. The database answers on the main
                        // thread and the 16 o'clock post downloads its picture, so the posting runs
                        // on a worker thread, which ends the job when it is done.
                        new Thread(() -> {
                            collectNotificationData((Map<String, Object>) dataSnapshot.getValue(), dateNode, hour);
                            // The job is finished only after posting is done, which keeps it alive
                            // through the picture download; false asks for no retry.
                            jobFinished(params, false);
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d("_da_", "*** ramadan read cancelled, no notification");
                        // A cancelled read posts nothing and leaves the end flag unset, so the
                        // next scheduled run tries again.
                        jobFinished(params, false);
                    }
                });
            } else {
                // Outside the three hours nothing is fetched, and the job ends at once.
                jobFinished(params, false);
            }

            // This runs on every start where the flag is unset, before the read answers, so the
            // next run is queued even if the read fails or is cancelled.
            Util.scheduleJob(getApplicationContext()); // reschedule the job
        } else {
            isSentData = false;
            Log.d("_da_", "RamadanJobService:onStartJob:already data sent");
        }
        // For a JobService, true tells the system the work goes on until jobFinished is called;
        // false ends the job on return.
        return isSentData;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule a job that is stopped before jobFinished,
        // for example while the read or the download is still pending.
        return true;
    }

    // convert from url to bitmap
    public Bitmap getBitmapfromUrl(String imageUrl) {
        // Lifts StrictMode checks so the blocking download below is allowed on the calling thread,
        // which for the job is a worker thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        HttpURLConnection connection = null;
        try {
            // A malformed URL, or any network or I/O error, ends in the catch below, and the
            // caller gets null.
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream also returns null when the bytes are not an image the platform can
            // decode.
            return BitmapFactory.decodeStream(input);

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        } finally {
            // Disconnecting releases the connection and its input stream.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    //collect notification data from json with matching date node
    private void collectNotificationData(Map<String, Object> dateNodes, String dateNodeName, int hour) {
        Log.d("_da_", "*** collect notification data called :" + hour);
        // A null map means the "ramadan" node is absent; both that and an empty map go to the else
        // branch, which sets the end flag.
        if (dateNodes != null && dateNodes.entrySet().size() > 0) {
            for (Map.Entry<String, Object> entry : dateNodes.entrySet()) {
                // Each child key is compared with today's key, ignoring case; children that do not
                // match are only logged.
                if (entry.getKey().equalsIgnoreCase(dateNodeName)) {
                    Log.d("_da_", "*** date node matched fbnode:" + entry.getKey() + " node" + dateNodeName);
                    // The matched child is read as a map, and a field it lacks comes back as null.
                    Map matchedNode = (Map) entry.getValue();
                    String hadis1 = (String) matchedNode.get("hadis1");
                    String hadis2 = (String) matchedNode.get("hadis2");
                    String message = (String) matchedNode.get("time");
                    String title = (String) matchedNode.get("title");
                    // show on notification bar here
                    if (hour == 16) {
                        showNotification(hadis1, title, message);
                    } else if (hour == 10) {
                        showNotificationForTime("empty", title, message);
                    } else if (hour == 22) {
                        showNotificationForTime("empty", title, message);
                    }
                } else {
                    Log.d("_da_", "*** date node does not match fbnode:" + entry.getKey() + " node:" + dateNodeName);
                }
            }
        } else {
            Log.d("_da_", "*** data empty");
            // commit stores the flag before returning, and from then on onStartJob and
            // BootReceiver stop scheduling.
            AppPreferences.setRamadanPreference(this.getApplicationContext(), true);
        }
    }

    /**
     * Setup the notification channels for Android O
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels() {
        // Create Admin Channel
        CharSequence adminChannelName = getString(R.string.notifications_admin_channel_name);
        String adminChannelDescription = getString(R.string.notifications_admin_channel_description);

        NotificationChannel adminChannel;
        // On Android O and later the channel, not the builder's setSound, controls sound, and a
        // low-importance channel posts without it.
        adminChannel = new NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_LOW);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);

        // notificationManager must be assigned before this call, and both show methods assign it
        // first. Creating a channel whose id already exists keeps its first importance, so calling
        // this on every post changes nothing.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    // show notification
    private void showNotification(String imageUrl, String title, String message) {
        Log.d("_da_", "*** showNotification called");
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets the tap intent fire only once; it opens MainActivity, with CLEAR_TOP
        // removing any activities above an existing instance.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // The download blocks the worker thread started in onStartJob; a failed download gives
        // null here.
        Bitmap bitmap = getBitmapfromUrl(imageUrl);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels();
        }

        // This post shows the title, with the downloaded picture shown when the notification is
        // expanded.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }


    private void showNotificationForTime(String imageUrl, String title, String message) {
        Intent notificationIntent = new Intent(this, NotificationActivity.class);
        // NotificationActivity reads this value back under the same "time" key and shows it.
        notificationIntent.putExtra("time", message);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT puts this post's "time" into a pending intent still held from an
        // earlier, untapped post.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels();
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        // This uses the same id as showNotification, so it replaces a 16 o'clock post that is
        // still showing.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

}
