/*
 * Drives the app only through its real entry points under Robolectric: the launcher intent, the
 * boot broadcast and RamadanJobService.onStartJob. The database is a temporary JSON file named by
 * the system property the Firebase stub reads, and LocalHour shifts the default time zone to pick
 * the hour's branch. pass runs one job, idles the main looper so the stub's posted callback fires,
 * then polls for jobFinished. LocalHour.set must come before database, since todayNode reads the
 * date in the default zone.
 */
package bd.com.aamra.welinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** One test a job of the app, through its classes as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Each test gets a new instance and a new Robolectric application, so jobs, notifications and
     * preferences start empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    @Test
    public void launchSchedulesTheJobChainUnlessRamadanEnded() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent is resolved from the manifest, so this checks that MainActivity is the
        // launcher entry.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        AppPreferences.setRamadanPreference(app, true);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertNull(scheduler.getPendingJob(0));

        AppPreferences.setRamadanPreference(app, false);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        JobInfo job = scheduler.getPendingJob(0);
        assertEquals(RamadanJobService.class.getName(), job.getService().getClassName());
        // 30 * 60 * 1000 = 1,800,000 ms; latency and deadline are equal, so the job is due at
        // exactly thirty minutes.
        assertEquals(30 * 60 * 1000, job.getMinLatencyMillis());
        assertEquals(30 * 60 * 1000, job.getMaxExecutionDelayMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }

    @Test
    public void bootSchedulesTheJobUnlessRamadanEnded() {
        // No flag has been written yet, so the ended flag reads false and the boot receiver
        // schedules the job.
        boot();
        assertNotNull(scheduler.getPendingJob(0));

        // Without this the first boot's job would still be pending and fail the null check below.
        scheduler.cancelAll();
        AppPreferences.setRamadanPreference(app, true);
        boot();
        assertNull(scheduler.getPendingJob(0));
    }

    @Test
    public void afternoonPassPostsTheDownloadedPictureAndReschedules() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        // The handler blocks on this latch, holding the response back until the main thread has
        // been checked; after five seconds it answers anyway.
        CountDownLatch send = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hadis.png", exchange -> {
            try {
                send.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            // Hour 16 selects the afternoon branch, the one that downloads the picture.
            LocalHour.set(16);
            database("http://127.0.0.1:" + server.getAddress().getPort() + "/hadis.png");
            RamadanJobService service = Robolectric.setupService(RamadanJobService.class);
            assertTrue(service.onStartJob(null));
            // Idling runs the stub's posted onDataChange; were the download on the main thread,
            // this would block until the latch timed out and a notification would already be
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
            // The main thread is free while the picture is on its way.
            assertTrue(posted().isEmpty());
            send.countDown();
            awaitFinished(service);
        } finally {
            server.stop(0);
        }
        Notification notification = posted().get(0);
        assertEquals("Day title", notification.extras.getString(Notification.EXTRA_TITLE));
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        // The icon served above is expected back 48 pixels wide.
        assertEquals(48, picture.getWidth());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(scheduler.getPendingJob(0));

        NotificationChannel channel = notificationManager.getNotificationChannel(notification.getChannelId());
        assertEquals("admin_channel", channel.getId());
        assertEquals(app.getString(R.string.notifications_admin_channel_name), channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void badPictureUrlStillPostsTheAfternoonNotification() throws Exception {
        LocalHour.set(16);
        // A string that is not a URL makes the download fail; the notification still posts, only
        // without a picture.
        database("not a url");
        pass();
        assertNull(posted().get(0).extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void morningPassPostsTheTimeWhoseTapShowsIt() throws Exception {
        LocalHour.set(10);
        database("");
        assertTrue(pass());
        Notification notification = posted().get(0);
        assertEquals("Day title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Iftar 17:30", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(scheduler.getPendingJob(0));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        // Opening the tap's intent shows the time in tvTime, so the extras it carries reach the
        // screen.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        assertEquals("Iftar 17:30", ((TextView) activity.findViewById(R.id.tvTime)).getText().toString());
    }

    @Test
    public void timeScreenWithoutExtrasKeepsTheLayoutText() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // Without extras the activity keeps the text the layout gives tvTime.
        assertEquals("--:--", ((TextView) activity.findViewById(R.id.tvTime)).getText().toString());
    }

    @Test
    public void emptyRamadanNodeEndsTheChain() throws Exception {
        // The stub drops empty objects, so the app gets a null value for the ramadan node.
        LocalHour.set(22);
        writeDatabase("{\"ramadan\": {}}");
        assertTrue(pass());
        assertTrue(AppPreferences.getRamadanPreference(app));

        // Clears any job the first pass left, so the null check sees only what the second pass
        // does.
        scheduler.cancelAll();
        // With the flag set, onStartJob returns false and schedules nothing, so pass does not
        // wait.
        assertFalse(pass());
        assertNull(scheduler.getPendingJob(0));
    }

    @Test
    public void otherHoursAndOtherDaysPostNothingButReschedule() throws Exception {
        // Hour 3 is outside the 10, 16 and 22 o'clock hours the other tests use, yet the chain
        // still continues.
        LocalHour.set(3);
        database("");
        assertTrue(pass());
        assertTrue(posted().isEmpty());
        assertNotNull(scheduler.getPendingJob(0));

        scheduler.cancelAll();
        LocalHour.set(10);
        // The only entry sits under a key other than today's node, so the morning pass finds
        // nothing to post.
        writeDatabase("{\"ramadan\": {\"1112000\": {\"title\": \"Another day\", \"time\": \"Iftar 18:00\"}}}");
        assertTrue(pass());
        assertTrue(posted().isEmpty());
        assertFalse(AppPreferences.getRamadanPreference(app));
        assertNotNull(scheduler.getPendingJob(0));
    }

    @Test
    public void fileProviderSharesAFileUnderTheAppsFiles() throws Exception {
        File file = new File(app.getFilesDir(), "shared.txt");
        Files.write(file.toPath(), "hadis".getBytes(StandardCharsets.UTF_8));
        // getUriForFile throws IllegalArgumentException when no path configured for the authority
        // covers the file, so this checks the provider covers the files directory.
        Uri uri = FileProvider.getUriForFile(app, "bd.com.aamra.welinks.provider", file);
        assertEquals("content", uri.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("hadis", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void flagsAreKeptApartAndFalseUntilWritten() {
        assertFlags(false, false, false, false);
        AppPreferences.setRamadanPreference(app, true);
        assertFlags(true, false, false, false);
        AppPreferences.setRamadanPreference10(app, true);
        assertFlags(true, true, false, false);
        AppPreferences.setRamadanPreference16(app, true);
        assertFlags(true, true, true, false);
        AppPreferences.setRamadanPreference22(app, true);
        assertFlags(true, true, true, true);
        AppPreferences.setRamadanPreference(app, false);
        assertFlags(false, true, true, true);
        // Four keys: each setter writes its own key, and writing false stores a key rather than
        // removing it.
        assertEquals(4, app.getSharedPreferences("AppPreferences", 0).getAll().size());
    }

    private void assertFlags(boolean end, boolean at10, boolean at16, boolean at22) {
        assertEquals(end, AppPreferences.getRamadanPreference(app));
        assertEquals(at10, AppPreferences.getRamadanPreference10(app));
        assertEquals(at16, AppPreferences.getRamadanPreference16(app));
        assertEquals(at22, AppPreferences.getRamadanPreference22(app));
    }

    private void boot() {
        // The broadcast reaches receivers the manifest declares; idling the main looper runs their
        // onReceive before the check.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A database whose "ramadan" node holds today's entry, with the given "hadis1" URL. */
    private void database(String hadis1) throws IOException {
        // hadis1 goes into the JSON unescaped, so it must hold no quote or backslash.
        writeDatabase("{\"ramadan\": {\"" + LocalHour.todayNode() + "\": {\"title\": \"Day title\", \"time\": \"Iftar 17:30\", \"hadis1\": \""
                + hadis1 + "\", \"hadis2\": \"\"}}}");
    }

    private void writeDatabase(String json) throws IOException {
        // The stub rereads the file on every read, so a later call in the same test replaces the
        // database.
        File file = File.createTempFile("database", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.database.json", file.getPath());
    }

    /** Runs the job as JobScheduler does when it comes due, lets the database answer and waits for the job to end. */
    private boolean pass() throws InterruptedException {
        RamadanJobService service = Robolectric.setupService(RamadanJobService.class);
        boolean result = service.onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        // False means the job ended inside onStartJob, leaving no jobFinished to wait for.
        if (result) {
            awaitFinished(service);
        }
        return result;
    }

    /** A job that returns true holds its wakelock until it calls jobFinished. */
    private static void awaitFinished(RamadanJobService service) throws InterruptedException {
        // Up to 100 polls of 100 ms, about ten seconds, for the background work to call
        // jobFinished.
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(100);
        }
        assertTrue("jobFinished called", shadowOf(service).getIsJobFinished());
    }

    private List<Notification> posted() {
        return shadowOf(notificationManager).getAllNotifications();
    }
}
