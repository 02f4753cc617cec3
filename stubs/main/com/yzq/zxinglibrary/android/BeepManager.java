// Stand-in for the com.yzq.zxinglibrary QR scanner library (not served by any registry): plays a short beep and/or vibrates.
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Beeps with a ToneGenerator at full music volume and vibrates for 200 ms. The library plays a
 * bundled beep sound through a MediaPlayer instead. If no audio device is available, this one
 * simply stays silent.
 */
public final class BeepManager {
    private static final int BEEP_MS = 150;
    private static final long VIBRATE_MS = 200L;

    private final Activity activity;
    private boolean playBeep;
    private boolean vibrate;
    private ToneGenerator toneGenerator;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /** Prepares (or releases) the tone generator according to the current settings. */
    public synchronized void updatePrefs() {
        if (playBeep) {
            openTone();
        } else {
            close();
        }
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (playBeep) {
            openTone();
            if (toneGenerator != null) {
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
            }
        }
        if (vibrate && activity != null) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_MS);
            }
        }
    }

    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    private void openTone() {
        if (toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                toneGenerator = null; // no audio available: stay silent
            }
        }
    }
}
