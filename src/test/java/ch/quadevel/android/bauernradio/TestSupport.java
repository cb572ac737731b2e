package ch.quadevel.android.bauernradio;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import ch.quadevel.android.bauernradio.data.SongDataLoader;
import ch.quadevel.android.bauernradio.data.model.Channel;
import ch.quadevel.android.bauernradio.radio.RadioManager;
import ch.quadevel.android.bauernradio.radio.RadioService;
import ch.quadevel.android.bauernradio.ui.main.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class TestSupport {

    private TestSupport() {
    }

    /**
     * The app keeps process-wide singletons; Robolectric gives each test a new application, so
     * each test starts with new ones, as a new process would.
     */
    public static Application newProcess() throws Exception {
        clearStatic(RadioManager.class, "instance");
        clearStatic(SongDataLoader.class, "instance");
        clearStatic(EventBus.class, "defaultInstance");
        return RuntimeEnvironment.getApplication();
    }

    public static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Reads a private field, where the host offers no other way to see a value.
     */
    public static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * A local song-data server, at which SongDataLoader is pointed.
     */
    public static MockWebServer songDataServer() {
        MockWebServer server = new MockWebServer();
        SongDataLoader.getInstance(RuntimeEnvironment.getApplication()).SONG_DATA_URL = server.url("/stats").toString();
        return server;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric lists only the running services a test gives it; RadioManager asks that list.
     */
    public static void radioServiceRunning() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RadioService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    /**
     * The state broadcast that RadioService sends.
     */
    public static void serviceReports(RadioService.State state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(RadioService.ACTION_STATE).putExtra(RadioService.EXTRA_STATE, state));
        idle();
    }

    /**
     * The next intent the app sent to a service, or null.
     */
    public static Intent nextServiceIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * The channel of the next intent, which must be a play intent.
     */
    public static String playedChannel() {
        return ((Channel) nextServiceIntent().getParcelableExtra(RadioService.EXTRA_CHANNEL)).getName();
    }

    /**
     * Starts MainActivity from the manifest's launcher intent, as the launcher does.
     */
    public static MainActivity startMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Taps the drawer entry at this list position (0 is the header).
     */
    public static void clickDrawer(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.left_drawer);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    public static Fragment shownScreen(MainActivity activity) {
        // Long enough for the drawer to finish sliding. Robolectric draws nothing, so the drawer's
        // computeScroll, which moves it, is called here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.drawer_layout).computeScroll();
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
