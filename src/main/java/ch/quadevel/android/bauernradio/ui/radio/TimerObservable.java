package ch.quadevel.android.bauernradio.ui.radio;

import android.os.CountDownTimer;

import ch.quadevel.android.bauernradio.radio.RadioManager;

import java.util.Observable;

/**
 * Sleep timer. Observers get the milliseconds left as a Long every second, and 0 when the timer
 * runs out or is cancelled. Running out stops playback.
 */
public class TimerObservable extends Observable {

    private final RadioManager radioManager;
    private CountDownTimer countDownTimer;

    public TimerObservable(RadioManager radioManager) {
        this.radioManager = radioManager;
    }

    /**
     * A running timer is replaced by the new one.
     */
    public void start(int minutes) {
        cancel();
        countDownTimer = new CountDownTimer(minutes * 60000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                notifyTimeLeft(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                radioManager.stopPlaying();
                notifyTimeLeft(0);
            }
        }.start();
    }

    public void cancel() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            notifyTimeLeft(0);
        }
    }

    public boolean isRunning() {
        return countDownTimer != null;
    }

    private void notifyTimeLeft(long millis) {
        setChanged();
        notifyObservers(millis);
    }
}
