package ch.quadevel.android.bauernradio;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import ch.quadevel.android.bauernradio.data.SongDataLoader;
import ch.quadevel.android.bauernradio.radio.RadioManager;
import ch.quadevel.android.bauernradio.radio.RadioService;

import java.lang.reflect.Field;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app keeps process-wide singletons; Robolectric gives each test a new application, so each
 * test starts with new ones, as a new process would.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application newProcess() throws Exception {
        clearStatic(RadioManager.class, "instance");
        clearStatic(SongDataLoader.class, "instance");
        clearStatic(EventBus.class, "defaultInstance");
        return RuntimeEnvironment.getApplication();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Robolectric lists only the running services a test gives it; RadioManager asks that list.
     */
    public static void setRadioServiceRunning(boolean running) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RadioService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /**
     * The next intent the app sent to RadioService, or null.
     */
    public static Intent nextServiceIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }
}
