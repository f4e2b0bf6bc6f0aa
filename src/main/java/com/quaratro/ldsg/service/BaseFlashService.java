/*
 * Runs the flashlight blinking requested by the receivers, plus a sound-driven mode that blinks to
 * microphone input. onStartCommand reads extra_flash_type. Types 1 to 3 pass the skip checks for
 * call, screen, battery and time window, then copy the matching FlashData timings into a single
 * FlashController and start it. Type 4 starts an AudioRecord whose reader thread transforms each
 * buffer with a radix-2 FFT, averages the magnitudes, and starts or stops the controller by
 * loudness. onDestroy stops recording and the controller, so stopService ends every mode. The
 * controller and recorder are shared between the main thread and the reader thread.
 */
package com.quaratro.ldsg.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.PowerManager;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.data.AppSettings;
import com.quaratro.ldsg.bean.FlashData;
import com.quaratro.ldsg.flash.FlashController;
import com.quaratro.ldsg.util.Complex;
import com.quaratro.ldsg.util.TimeUtils;

import java.util.ArrayList;

public class BaseFlashService extends Service {

    private AppSettings settings;
    private FlashController flashController;
    private PowerManager powerManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // One controller per service instance. Each start command reconfigures it instead of
        // creating another.
        flashController = new FlashController(this);

        settings = AppSettings.getInstance(FlashCallApplication.getInstance());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This ends the reader thread's loop, which needs the recording flag set and its own
        // recorder still held in audioRecord.
        stopRecording();

        if (flashController != null) {
            flashController.stop();
            flashController = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system may pass when restarting the service, runs no mode.
        if (intent != null) {
            int flashType = intent.getIntExtra("extra_flash_type", 0);

            runFlashMode(flashType);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void runFlashMode(int flashType) {
        if (flashType == 4) {
            // Blinks for as long as the sound stays loud, not the count a counted flash left.
            flashController.setRepeatCount(-1);
            startListening();
            return;
        }

        // Each check returns before any setting is applied, so a skipped flash leaves the
        // controller's current timings and state untouched.
        if (settings.isSkipDuringCall() && CallListenerService.inCall) {//通话中
            return;
        }

        if (settings.isSkipWhenScreenOn() && powerManager.isScreenOn()) {//屏幕打开时
            return;
        }

        if (settings.isPowerSaveEnabled() && LevelListenerService.lowBattery) {//省电模式
            return;
        }

        // Flashing is skipped while TimeUtils reports the current time inside the configured limit
        // window.
        if (settings.isTimeLimitEnabled() && TimeUtils.isWithinTimeWindow(settings.getTimeLimit())) {
            return;
        }

        // Calls repeat until OFFHOOK or IDLE stops them, while SMS and notifications use their
        // configured times.
        // Unknown types flash nothing.
        switch (flashType) {
            case 1:
                FlashData call = settings.getCallFlash();
                flashController.setDurations(call.getOnTime(), call.getOffTime());
                flashController.setRepeatCount(-1);
                break;
            case 2:
                FlashData sms = settings.getSmsFlash();
                flashController.setDurations(sms.getOnTime(), sms.getOffTime());
                flashController.setRepeatCount(sms.getTimes());
                break;
            case 3:
                FlashData group = settings.getNotificationFlash();
                flashController.setDurations(group.getOnTime(), group.getOffTime());
                flashController.setRepeatCount(group.getTimes());
                break;
            default:
                return;
        }
        flashController.start();
    }

    private void startListening() {
        startRecording();
    }

    /**
     * Volatile because the reader thread polls it while start and stop run on the service's own
     * thread.
     */
    private volatile boolean recording;

    /**
     * The reader thread overwrites this for every read; 256 holds only until the first read.
     */
    private int fftSize = 256;

    /**
     * Releases any earlier recorder, then creates a 44.1 kHz mono 16-bit microphone recorder at
     * the minimum buffer size and starts a thread to read it. Replacing audioRecord also ends any
     * previous reader thread, whose loop requires its own recorder to still be current.
     */
    public void startAudioThread() {
        if (audioRecord != null) {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }

        int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // The thread compares this local copy with audioRecord to notice when the recorder has
        // been replaced or cleared.
        final AudioRecord recorder = audioRecord;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    short[] toTransform = new short[bufferSize];
                    recorder.startRecording();
                    // Runs until stopRecording clears the flag or a new start replaces the recorder.
                    while (recording && recorder == audioRecord) {
                        int n = recorder.read(toTransform, 0, bufferSize);
                        // An error code, or too few samples to transform, reads again.
                        if (n < 2) {
                            continue;
                        }
                        // Only a power-of-two prefix of the samples is transformed: 1000 samples
                        // read give an fftSize of 512.
                        fftSize = largestPowerOfTwo(n);

                        Complex[] fftTempArray = new Complex[fftSize];
                        int[] absSignal = new int[fftSize];
                        for (int i = 0; i < fftSize; i++) {
                            fftTempArray[i] = new Complex(toTransform[i]);
                        }
                        fft(fftTempArray, fftSize);

                        for (int i = 0; i < fftSize; i++) {
                            absSignal[i] = fftTempArray[i].modulus();
                        }

                        ArrayList<int[]> cacheAbsSignals = new ArrayList<>();
                        // The list is guarded by its own lock. It is copied and emptied so the
                        // magnitudes are averaged outside the lock.
                        synchronized (pendingSpectra) {
                            pendingSpectra.add(absSignal);
                            if (pendingSpectra.size() == 0) {
                                continue;
                            }
                            cacheAbsSignals = (ArrayList<int[]>) pendingSpectra.clone();
                            pendingSpectra.clear();
                        }

                        for (int i = 0; i < cacheAbsSignals.size(); i++) {
                            int[] spectra = cacheAbsSignals.get(i);
                            int sum = 0;
                            for (int j = 0; j < spectra.length; j++) {
                                sum += spectra[j];
                            }
                            // The mean magnitude sets both durations to (41000 - avg) / 100. An
                            // average of 20000 gives 210 and 8000 gives 330, so louder input
                            // blinks faster.
                            int avg = sum / spectra.length;
                            if (flashController == null) {
                                flashController = new FlashController(getApplicationContext());
                            }
                            // the average spectrum magnitude sets the blink interval and switches the flash on or off
                            flashController.setDurations(Math.abs((40 * 1000 + 1000 - avg) / 100), Math.abs((40 * 1000 + 1000 - avg) / 100));
                            if (flashController != null) {
                                // Each block decides anew: an average above 8000 keeps the light
                                // blinking, and anything quieter stops it.
                                if (avg > 8000) {
                                    flashController.start();
                                } else {
                                    flashController.stop();
                                }
                            }
                        }
                    }

                    // After stopRecording the thread switches the light off. If a newer recorder
                    // replaced this one, control of the light is left to the newer thread.
                    if (!recording) {
                        if (flashController != null) {
                            flashController.stop();
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // Any failure, such as startRecording on a recorder that never initialized,
                    // ends the thread with the light off.
                    if (flashController != null) {
                        flashController.stop();
                    }
                }
            }
        }).start();
    }

    // largest power of two not greater than n
    private int largestPowerOfTwo(int n) {
        // ret doubles past n and is then halved back. n = 300 reaches 512 and returns 256, while a
        // power of two such as 256 returns itself.
        int ret = 1;
        while (n >= ret) {
            ret = ret << 1;
        }
        ret = ret >> 1;

        return ret;
    }

    /**
     * Passes magnitude arrays from the FFT step to the averaging step; every access is
     * synchronized on the list itself.
     */
    private ArrayList<int[]> pendingSpectra = new ArrayList<int[]>();

    /**
     * In-place radix-2 FFT. n must be a power of two, at least 2 and no larger than x.
     */
    public void fft(Complex[] x, int n) {
        Complex u = new Complex();
        Complex tm;
        int le2, i, j, k, l;

        // m counts the butterfly stages, log2 of n: n = 256 gives m = 8.
        int m = 1;
        int temp = n;
        int ip1 = n / 2;
        int ip2 = ip1;
        while ((temp = temp / 2) != 1) {
            m++;
        }

        //bit reversal sorting
        final int ip3 = n - 2;
        // Bit-reversal permutation: ip2 tracks the bit-reversed counterpart of i, and each pair is
        // swapped once, when i is the smaller index. With n = 8, index 1 swaps with 4 and index 3
        // with 6.
        for (i = 1; i <= ip3; i++) {
            if (i < ip2) {
                tm = x[ip2];
                x[ip2] = x[i];
                x[i] = tm;
            }

            k = n / 2;
            while (ip2 >= k) {
                ip2 -= k;
                k /= 2;
            }
            ip2 += k;
        }
        //butterfly stages
        int ip4;
        ip2 = 1;
        // Stage l merges blocks of size ip1 into blocks of size ip2 = 2^l. u is the twiddle factor
        // e^(-2πi·j/ip2), so this is a forward transform.
        for (l = 1; l <= m; l++) {
            ip1 = ip2;
            ip2 = ip2 * 2;
            le2 = ip1;
            for (j = 0; j < le2; j++) {
                final float step = (float) (2 * Math.PI / ip2) * j;
                u.real = Math.cos(step);
                u.imag = Math.sin(step) * -1.0;
                for (i = j; i < n; i = i + ip2) {
                    ip4 = i + le2;
                    // Butterfly: the element le2 further on is multiplied by u, then subtracted
                    // from and added to the element at i, with both results stored back into x.
                    tm = x[ip4].multiply(u);
                    x[ip4] = x[i].subtract(tm);
                    x[i] = x[i].add(tm);

                }
            }
        }

    }

    /**
     * The flag must be set before the thread starts, because the reader loop exits at once while
     * it is false.
     */
    public void startRecording() {
        recording = true;
        startAudioThread();
    }

    /**
     * Also called from onDestroy. When there is no recorder, only the flag is cleared.
     */
    public void stopRecording() {
        recording = false;
        if (audioRecord != null) {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Volatile so the reader thread sees the replacement or null set by start or stop, which is
     * how it knows to exit.
     */
    private volatile AudioRecord audioRecord;
}
