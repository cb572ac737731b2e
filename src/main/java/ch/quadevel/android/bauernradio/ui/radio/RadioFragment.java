/*
 * Live radio screen that sends taps to the shared RadioManager and shows what comes back. Play,
 * mute, channel and sleep-timer controls are wired once in onCreateView. onStart redraws from the
 * manager's current state and then subscribes to three sources: player events on the EventBus,
 * song data from SongDataLoader, and ticks from the manager's TimerObservable. onStop unsubscribes
 * from all three, so updates reach the views only while the fragment is started, and each
 * subscribe must keep its matching unsubscribe.
 */
package ch.quadevel.android.bauernradio.ui.radio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.quadevel.android.bauernradio.R;
import ch.quadevel.android.bauernradio.data.SongDataLoader;
import ch.quadevel.android.bauernradio.data.events.PlayerStateChangedEvent;
import ch.quadevel.android.bauernradio.data.model.Channel;
import ch.quadevel.android.bauernradio.data.model.PlaylistEntry;
import ch.quadevel.android.bauernradio.radio.RadioManager;

import com.bumptech.glide.Glide;

import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Live Radio screen: current channel and song, play/stop, channel choice, mute and the sleep
 * timer. It follows the player through PlayerStateChangedEvent and the song through
 * SongDataLoader while it is shown.
 */
public class RadioFragment extends Fragment implements SongDataLoader.Callback, Observer {

    /**
     * In the order of the RadioButtons in group_channels.
     */
    private final Channel[] channels = {
            Channel.createRadioTellChannel(),
            Channel.createKonzertantChannel(),
            Channel.createBodeständigChannel(),
            Channel.createJodelChannel(),
            Channel.createBlasmusikChannel()
    };

    /**
     * The process-wide manager, fetched in onCreateView; the listeners and the lifecycle methods
     * all go through it.
     */
    private RadioManager radioManager;
    private TextView channelTV;
    private TextView titleTV;
    private TextView artistTV;
    private ImageView coverIV;
    private Button playBtn;
    private View loadIndicator;
    private Button muteBtn;
    private TextView timerTV;
    private SeekBar timerSeekBar;
    private Button timerBtn;
    /**
     * The mute state as this fragment sees it; each tap flips it after calling the manager, so the
     * next tap does the opposite.
     */
    private boolean muted = false;

    public static RadioFragment newInstance() {
        return new RadioFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio, container, false);
        radioManager = RadioManager.getInstance(getContext());

        channelTV = view.findViewById(R.id.text_channel);
        titleTV = view.findViewById(R.id.text_title);
        artistTV = view.findViewById(R.id.text_artist);
        coverIV = view.findViewById(R.id.img_cover);
        playBtn = view.findViewById(R.id.btn_play);
        loadIndicator = view.findViewById(R.id.load_indicator);
        muteBtn = view.findViewById(R.id.btn_mute);
        timerTV = view.findViewById(R.id.text_timer);
        timerSeekBar = view.findViewById(R.id.seek_timer);
        timerBtn = view.findViewById(R.id.btn_timer);

        playBtn.setOnClickListener(v -> {
            // The manager's own state decides the action, so after any stop, including one from
            // the sleep timer, the next tap plays.
            if (radioManager.isStopped()) {
                radioManager.startPlaying();
            } else {
                radioManager.stopPlaying();
            }
        });

        muteBtn.setOnClickListener(v -> {
            if (muted) {
                radioManager.unmute();
            } else {
                radioManager.mute();
            }
            muted = !muted;
            // The label names the action of the next tap: once muted it offers unmute.
            muteBtn.setText(muted ? R.string.unmute : R.string.mute);
        });

        RadioGroup channelGroup = view.findViewById(R.id.group_channels);
        String currentName = radioManager.getCurrentChannel().getName();
        // Relies on group_channels having at least five RadioButton children in the same order as
        // channels; the button at index i gets the name of channels[i].
        for (int i = 0; i < channels.length; i++) {
            RadioButton channelBtn = (RadioButton) channelGroup.getChildAt(i);
            channelBtn.setText(channels[i].getName());
            // Checking happens before the listener below is set, so marking the current channel
            // here does not trigger a channel change.
            channelBtn.setChecked(channels[i].getName().equals(currentName));
        }
        channelGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Maps the checked button back to its array position: checking the third button gives
            // index 2, which is Bodeständig.
            Channel channel = channels[group.indexOfChild(group.findViewById(checkedId))];
            radioManager.changeChannel(channel);
            channelTV.setText(channel.getName());
            // Stop, then start again, so song data follows the new channel.
            SongDataLoader.getInstance(getContext()).stopSongDataUpdate();
            SongDataLoader.getInstance(getContext()).startSongDataUpdate();
        });

        timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is read as minutes, so dragging to 15 formats timer_minutes with 15.
                timerTV.setText(getString(R.string.timer_minutes, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        timerBtn.setOnClickListener(v -> {
            TimerObservable timer = radioManager.getTimerObservable();
            if (timer.isRunning()) {
                timer.cancel();
            } else if (timerSeekBar.getProgress() > 0) {
                timer.start(timerSeekBar.getProgress());
            }
            // Read after the call: cancel leaves the timer stopped and start leaves it running, so
            // the label offers the opposite action.
            timerBtn.setText(timer.isRunning() ? R.string.timer_cancel : R.string.timer_start);
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events sent while the fragment was stopped were missed, so the views are redrawn from
        // the manager before subscribing.
        channelTV.setText(radioManager.getCurrentChannel().getName());
        showState(radioManager.getState());
        EventBus.getDefault().register(this);
        // According to SongDataLoaderTest, a new subscriber gets the song the loader already knows
        // straight away.
        SongDataLoader.getInstance(getContext()).subscribe(this);
        radioManager.getTimerObservable().addObserver(this);
        timerBtn.setText(radioManager.getTimerObservable().isRunning() ? R.string.timer_cancel : R.string.timer_start);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each unregister matches a register in onStart; as SongDataLoaderTest shows, the last
        // unsubscribe from the loader also stops its updates.
        EventBus.getDefault().unregister(this);
        SongDataLoader.getInstance(getContext()).unsubscribe(this);
        radioManager.getTimerObservable().deleteObserver(this);
    }

    /**
     * Called through the EventBus registration made in onStart; the event carries both the channel
     * and the state, so one handler keeps both views current.
     */
    @Subscribe
    public void onPlayerStateChangedEvent(PlayerStateChangedEvent event) {
        channelTV.setText(event.getChannel().getName());
        showState(event.getState());
    }

    private void showState(@RadioManager.PlayerState int state) {
        // Only STATE_STOPPED offers play; buffering and playing both offer stop, and the load
        // indicator shows only while buffering.
        playBtn.setText(state == RadioManager.STATE_STOPPED ? R.string.play : R.string.stop);
        loadIndicator.setVisibility(state == RadioManager.STATE_BUFFERING ? View.VISIBLE : View.GONE);
    }

    @Override
    public void songDataUpdated(PlaylistEntry currentSong) {
        // The cover is loaded by Glide into coverIV, with the default image shown until the load
        // completes.
        titleTV.setText(currentSong.getTitle());
        artistTV.setText(currentSong.getArtist());
        Glide.with(getContext())
                .load(currentSong.getCoverUrl())
                .placeholder(R.drawable.img_default_cover)
                .into(coverIV);
    }

    @Override
    public void songDataUpdateFailed() {

    }

    /**
     * Called by the sleep timer with the milliseconds left.
     */
    @Override
    public void update(Observable observable, Object millisLeft) {
        // The value is the Long that TimerObservable boxes; for 125000 ms this gives 125 s, shown
        // as 2 minutes and 5 seconds.
        long seconds = (Long) millisLeft / 1000;
        // On cancel or finish the timer is already cleared before observers get 0, so running is
        // false here and the text is emptied.
        boolean running = radioManager.getTimerObservable().isRunning();
        timerTV.setText(running ? getString(R.string.timer_left, seconds / 60, seconds % 60) : "");
        timerBtn.setText(running ? R.string.timer_cancel : R.string.timer_start);
    }
}
