/*
 * Drives RadioService end to end under Robolectric. A MockWebServer serves a generated MP3 stream
 * with ICY titles, song data JSON and a cover image, and a pass-through decoder added to the
 * shadow codec list lets ExoPlayer play the stream. RadioManager sends intents, which deliver()
 * hands to a service built from the first of them. runUntil advances the main looper's clock while
 * the player's own threads run in real time, so assertions wait on conditions instead of fixed
 * delays.
 */
package ch.quadevel.android.bauernradio.radio;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ch.quadevel.android.bauernradio.R;
import ch.quadevel.android.bauernradio.TestSupport;
import ch.quadevel.android.bauernradio.data.events.PlayerStateChangedEvent;
import ch.quadevel.android.bauernradio.data.model.Channel;
import ch.quadevel.android.bauernradio.radio.player.RadioExoPlayer;
import ch.quadevel.android.bauernradio.ui.main.MainActivity;

import com.google.android.exoplayer2.ExoPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    /**
     * Collects each state posted as PlayerStateChangedEvent, in the order received, so a test can
     * check the first and the last one. It must be registered on the default EventBus before
     * playback starts, or the first state is missed.
     */
    public static class States {
        public final List<Integer> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(PlayerStateChangedEvent event) {
            seen.add(event.getState());
        }
    }

    private Application app;
    private MockWebServer server;
    private RadioManager manager;
    private ServiceController<RadioService> service;
    /**
     * Volatile because the dispatcher reads it on the mock server's thread while a test replaces
     * it mid-run; the restart test swaps an HTML body for a real stream between requests.
     */
    private volatile MockResponse stream;
    private volatile MockResponse songData;
    private MockResponse cover;
    /**
     * Simulated clock time of each stream request, added from the server thread. Tests count the
     * entries to see whether the service reconnected, and subtract two entries to measure the
     * restart delay.
     */
    private final List<Long> streamRequestTimes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
        server = TestSupport.songDataServer();
        // Routes by path: /stats and /cover get the current song data and cover, and any other
        // path counts as a stream request and gets the current stream.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/stats")) {
                    return songData;
                }
                if (request.getPath().startsWith("/cover")) {
                    return cover;
                }
                // SystemClock here is Robolectric's clock, which runUntil and idleFor advance, so
                // gaps between entries are in simulated time, not wall time.
                streamRequestTimes.add(SystemClock.uptimeMillis());
                return stream;
            }
        });
        // songData() embeds server.url for the cover link, so the server must exist before this
        // call.
        songData = songData("Song", "Artist");
        cover = new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("src/main/res/drawable/img_default_cover.png"))));
        // The device's part: an MP3 decoder, which Robolectric lacks
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build());
        // Each call writes as many zero bytes as fit in both buffers and marks all input consumed,
        // even when the output buffer was smaller, so ExoPlayer receives silent output.
        ShadowMediaCodec.addDecoder("test.mp3.decoder", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            out.put(new byte[Math.min(in.remaining(), out.remaining())]);
            in.position(in.limit());
        }));
        // Points the manager at the mock server's stream; the channel's third argument, 22,
        // matches the key under which songData() nests the history.
        manager = RadioManager.getInstance(app);
        manager.changeChannel(new Channel("Local", server.url("/stream.mp3").toString(), "22"));
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server so its thread and port don't carry over into the next test.
        server.shutdown();
    }

    /**
     * Silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 26 ms each), with an ICY stream title
     * every 8192 bytes as radio servers send it.
     */
    private static MockResponse stream(int frames) {
        // Each frame takes 417 bytes, a three-byte header followed by zeros, so stream(400) yields
        // 166,800 bytes of audio.
        byte[] audio = new byte[frames * 417];
        for (int i = 0; i < frames; i++) {
            audio[i * 417] = (byte) 0xFF;
            audio[i * 417 + 1] = (byte) 0xFB;
            audio[i * 417 + 2] = (byte) 0x90;
        }
        // 28 bytes, padded below with zeros to the 32 bytes that the length byte announces.
        byte[] title = "StreamTitle='Artist - Song';".getBytes(StandardCharsets.UTF_8);
        Buffer body = new Buffer();
        // After every 8192 audio bytes comes one metadata block: a length byte of 2, which ICY
        // multiplies by 16, then the title and its padding. For 166,800 bytes this loop runs 21
        // times, and the last chunk holds 2,960 bytes.
        for (int offset = 0; offset < audio.length; offset += 8192) {
            body.write(audio, offset, Math.min(8192, audio.length - offset));
            body.writeByte(2).write(title).write(new byte[32 - title.length]);
        }
        // icy-metaint gives the client the 8192-byte spacing, so it can strip the blocks out of
        // the audio and read the title from them.
        return new MockResponse().addHeader("Content-Type", "audio/mpeg").addHeader("icy-metaint", "8192").setBody(body);
    }

    private MockResponse songData(String title, String artist) {
        // The JSON nests the track under channel key 22, as set in setUp, and the cover URL points
        // back at this server's /cover path.
        return new MockResponse().setBody("{\"response\":{\"track\":{\"playing\":{\"22\":{\"history\":[{\"trackTitle\":\""
                + title + "\",\"trackArtist\":\"" + artist + "\",\"trackAlbumCover\":\"" + server.url("/cover.png") + "\"}]}}}}}");
    }

    /**
     * Hands each intent the app sent to RadioService to the service, as Android does.
     */
    private void deliver() {
        Intent intent;
        // Drains every queued intent. The first one also creates the service, since buildService
        // needs an intent, and each intent then runs onStartCommand as it would on a started
        // service.
        while ((intent = TestSupport.nextServiceIntent()) != null) {
            if (service == null) {
                service = Robolectric.buildService(RadioService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Lets the player's threads and the clock run, 20 ms of the clock for every 5 ms of real time.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds, about 20 s of simulated clock and at least 5 s of real time; the
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // idleFor runs the main-looper tasks due within the next 20 ms, and the sleep gives
            // ExoPlayer's loading and playback threads real time to catch up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Notification notification() {
        // 1 is the id of the foreground notification, as the first test asserts; the call returns
        // null once the notification is cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * The notification's collapsed view as the system shows it.
     */
    private View notificationView() {
        // Inflates the RemoteViews into a throwaway parent so its TextViews and buttons can be
        // read and clicked like ordinary views.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    private String notificationText() {
        View view = notificationView();
        return ((TextView) view.findViewById(R.id.text_title)).getText() + " / "
                + ((TextView) view.findViewById(R.id.text_subtitle)).getText();
    }

    private float volume() throws Exception {
        // Reads two private fields by reflection, first the service's player wrapper and then the
        // ExoPlayer inside it, whose volume the mute and focus code set.
        Object player = TestSupport.field(service.get(), RadioService.class, "player");
        return ((ExoPlayer) TestSupport.field(player, RadioExoPlayer.class, "player")).getVolume();
    }

    /**
     * 400 frames of 26 ms give about 10.4 s of audio, so the stream outlasts the checks that
     * follow.
     */
    private void playUntilPlaying() throws Exception {
        stream = stream(400);
        manager.startPlaying();
        deliver();
        runUntil(() -> manager.isPlaying());
    }

    @Test
    public void playShowsBufferingThenPlayingAndTheSongNotificationWhoseButtonPausesAndPlays() throws Exception {
        States states = new States();
        EventBus.getDefault().register(states);
        stream = stream(400);
        manager.startPlaying();
        deliver();
        // The service was created by deliver() and has already called startForeground with the
        // loading notification.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Local / Stream wird geladen…", notificationText());

        runUntil(() -> manager.isPlaying());
        // The first state reported is buffering, not playing.
        assertEquals(RadioManager.STATE_BUFFERING, (int) states.seen.get(0));
        // the stream's title reaches the song data loader, whose song the notification shows
        runUntil(() -> "Song / Artist".equals(notificationText()));
        // The cover arrives after the song text, so the large icon needs its own wait.
        runUntil(() -> notification().getLargeIcon() != null);
        // from Android 7 the system draws the header, so the song layouts carry no cancel button
        assertNull(notificationView().findViewById(R.id.btn_cancel));
        assertNull(notification().bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.btn_cancel));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());

        // While playing, the button pauses playback, and the last state reported becomes
        // STATE_STOPPED.
        notificationView().findViewById(R.id.btn_media_control).performClick();
        TestSupport.idle();
        assertTrue(manager.isStopped());
        assertEquals(RadioManager.STATE_STOPPED, (int) states.seen.get(states.seen.size() - 1));
        // which turns it into a play button
        notificationView().findViewById(R.id.btn_media_control).performClick();
        runUntil(() -> manager.isPlaying());
    }

    @Test
    public void muteStateQueryAndStopReachTheRunningService() throws Exception {
        playUntilPlaying();
        TestSupport.radioServiceRunning();
        manager.mute();
        deliver();
        // Mute sets the volume to 0 and unmute restores 1, read straight from ExoPlayer.
        assertEquals(0f, volume(), 0f);
        manager.unmute();
        deliver();
        assertEquals(1f, volume(), 0f);

        // a new manager asks the running service for its state
        TestSupport.clearStatic(RadioManager.class, "instance");
        manager = RadioManager.getInstance(app);
        deliver();
        TestSupport.idle();
        assertTrue(manager.isPlaying());

        manager.stopPlaying();
        deliver();
        TestSupport.idle();
        assertTrue(manager.isStopped());
        // Stopping cancels the notification and calls stopSelf.
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void focusLossPausesTransientLossResumesOnRegainAndDuckingLowersTheVolume() throws Exception {
        playUntilPlaying();
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Lets a second of clock pass before the first focus change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ducking lowers the volume to 0.2 without pausing, and regaining focus restores 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, volume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, volume(), 0f);

        // A transient loss pauses, and regaining focus resumes with a fresh stream request, the
        // second one counted.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        TestSupport.idle();
        assertTrue(manager.isStopped());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        runUntil(() -> manager.isPlaying());
        assertEquals(2, streamRequestTimes.size());

        // A permanent loss also pauses, but a later gain does not resume: after a second of clock
        // there is still no third request.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        TestSupport.idle();
        assertTrue(manager.isStopped());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(manager.isStopped());
        assertEquals(2, streamRequestTimes.size());
    }

    @Test
    public void failedOrEndedStreamIsRestartedAfterFiveSecondsUnlessPaused() throws Exception {
        // An HTML body is not MP3, so playback fails and the service schedules a restart.
        stream = new MockResponse().setBody("<html>no stream here</html>");
        manager.startPlaying();
        deliver();
        runUntil(() -> streamRequestTimes.size() == 2);
        // runUntil advances the clock 20 ms per round, so the gap lands just past 5000 ms; the
        // 7000 ms bound rejects a much later retry.
        long gap = streamRequestTimes.get(1) - streamRequestTimes.get(0);
        assertTrue("restarted after " + gap + " ms", gap >= 5000 && gap < 7000);

        // 100 frames, 2.6 s: the stream ends, and playback shows buffering until the restart
        stream = stream(100);
        // The pending restart now fetches the 100-frame stream, which plays and then ends.
        runUntil(() -> manager.isPlaying());
        runUntil(() -> manager.isBuffering());
        int requests = streamRequestTimes.size();
        // The ended stream brings another request, and that restart plays again.
        runUntil(() -> streamRequestTimes.size() > requests);
        runUntil(() -> manager.isPlaying());

        // paused from the notification while the restart is pending
        runUntil(() -> manager.isBuffering());
        // The pause arrives as a broadcast. Six seconds of clock pass the 5 s delay, yet the
        // manager stays stopped, so the pending restart never fired.
        app.sendBroadcast(new Intent(RadioService.KEY_PAUSE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(manager.isStopped());
    }

    @Test
    public void headsetUnplugPausesAndRemovingTheTaskStops() throws Exception {
        playUntilPlaying();
        // A state of 0 in ACTION_HEADSET_PLUG means unplugged; playback pauses, but the service
        // keeps running and has not called stopSelf.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        TestSupport.idle();
        assertTrue(manager.isStopped());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // onTaskRemoved, which Android calls when the app's task is swiped away, stops the service
        // and cancels the notification.
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
    }
}
