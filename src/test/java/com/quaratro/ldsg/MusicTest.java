/*
 * Tests for the music flash, its one-time trial and the Pro dialog. openMusic installs a fake
 * microphone source in ShadowAudioRecord and opens the main activity with page 2. Each read of
 * that source records its thread, fails while failedReads is positive, and otherwise fills a
 * square wave at the current amplitude. The tests raise amplitude to make sound and drop it to
 * zero for silence while a flash service runs, then wait on the torch. clearMicrophone removes the
 * source after every test. The dialog test checks which clicks, for which source, write a
 * FirebaseAnalytics log entry.
 */
package com.quaratro.ldsg;

import android.Manifest;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.ui.MusicFragment;
import com.quaratro.ldsg.ui.ProVersionDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music flash, its trial and the Pro dialog.
 */
public class MusicTest extends AppTest {
    /**
     * The microphone's level: a square wave of this amplitude.
     */
    private volatile short amplitude;
    /**
     * The threads that read the microphone, and how many reads still fail.
     */
    private final Set<Thread> readers = ConcurrentHashMap.newKeySet();
    /**
     * Decremented on every read. After set(1), exactly one read fails. The counter then keeps
     * falling below zero, and every read that finds it at zero or below succeeds.
     */
    private final AtomicInteger failedReads = new AtomicInteger();

    @After
    public void clearMicrophone() {
        // The source is static on the shadow, so without this it would carry into the next test.
        ShadowAudioRecord.clearSource();
    }

    private MainActivity openMusic() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Records each thread that reads, so a test can count how many distinct threads
                // are still reading.
                readers.add(Thread.currentThread());
                // getAndDecrement tests the value before lowering it: with failedReads at 1, the
                // first read sees 1 and fails, and the next sees 0 and fills the buffer.
                if (failedReads.getAndDecrement() > 0) {
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                for (int i = 0; i < sizeInShorts; i++) {
                    // Samples alternate in runs of four: i 0–3 get +amplitude, i 4–7 get
                    // −amplitude, and so on. With amplitude 16000 each buffer swings between 16000
                    // and −16000; with 0 it is silent.
                    audioData[offsetInShorts + i] = (short) ((i / 4) % 2 == 0 ? amplitude : -amplitude);
                }
                try {
                    // The 10 ms pause keeps reader loops from spinning and sets the pace that the
                    // waits in the tests rely on.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Reports the whole requested size as read.
                return sizeInShorts;
            }
        });
        // Page 2 is the screen holding tv_play_flash, tv_music and the sample player.
        return openMain(new Intent().putExtra("page", 2));
    }

    @Test
    public void startAsksForTheMicrophoneThenTheTorchBlinksWhileItIsLoudUntilStop() throws Exception {
        MainActivity main = openMusic();
        TextView flashButton = main.findViewById(R.id.tv_play_flash);
        // Without RECORD_AUDIO, the first press only requests that permission.
        flashButton.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        answerPermissionRequest(main, true);
        assertEquals("STOP", flashButton.getText().toString());
        assertEquals("Listening to...", ((TextView) main.findViewById(R.id.tv_music)).getText().toString());
        // Access is still false while the trial runs, which is why the second START below shows
        // the dialog.
        assertFalse(settings().hasMusicFlashAccess());
        amplitude = 16000;
        // Flash type 4 is the same value the START intent carries in the next test.
        ServiceController<BaseFlashService> flash = runStartedFlashService(4);
        awaitBlinking();
        // Silence must switch the torch off and keep it off for 300 ms, so loud input is what
        // drives the blinking.
        amplitude = 0;
        awaitTorch(false);
        assertTorchStaysOff(300);

        flashButton.performClick();
        idle();
        assertEquals("START", flashButton.getText().toString());
        assertStopped(BaseFlashService.class);
        flash.destroy();

        // The trial is used: START shows the Pro dialog and starts nothing.
        shadowOf(app).clearStartedServices();
        flashButton.performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProVersionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Null means the second press queued no service start at all.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void startAfterAnSmsFlashStillBlinks() throws Exception {
        // The SMS flash runs first on this controller, and the music command is later delivered to
        // the same service.
        ServiceController<BaseFlashService> flash = runSmsFlash();

        // START reaches the same service instance, whose controller ran the SMS count down.
        grant(Manifest.permission.RECORD_AUDIO);
        MainActivity main = openMusic();
        click(main, R.id.tv_play_flash);
        Intent music = nextStartedService(BaseFlashService.class);
        assertEquals(4, music.getIntExtra("extra_flash_type", 0));
        amplitude = 16000;
        // Start id 2 follows the SMS command, so blinking here proves a service that already ran
        // another flash still starts listening.
        flash.withIntent(music).startCommand(0, 2);
        awaitBlinking();
        flash.destroy();
    }

    @Test
    public void aFailedReadIsSkippedAndASecondStartReplacesTheListener() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        MainActivity main = openMusic();
        click(main, R.id.tv_play_flash);
        // Exactly the first microphone read fails; blinking afterwards shows that a failed read is
        // skipped and reading continues.
        failedReads.set(1);
        amplitude = 16000;
        ServiceController<BaseFlashService> flash = runStartedFlashService(4);
        awaitBlinking();

        // A second command on the same service. After 100 ms any replaced reader has had time to
        // stop. The set is then cleared, and a further 100 ms (about ten reads at 10 ms each) must
        // find exactly one reading thread.
        flash.startCommand(0, 2);
        Thread.sleep(100);
        readers.clear();
        Thread.sleep(100);
        assertEquals(1, readers.size());
        flash.destroy();
    }

    @Test
    public void playLoopsTheSample() {
        grant(Manifest.permission.RECORD_AUDIO);
        MainActivity main = openMusic();
        click(main, R.id.view_play_music);
        // The private player field is read by reflection, and find searches nested managers
        // because MusicFragment sits inside the home page.
        MediaPlayer player = ReflectionHelpers.getField(MainActivityTest.find(main.getSupportFragmentManager(), MusicFragment.class), "player");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertTrue(main.findViewById(R.id.img_play).isSelected());
        // A second click on the same view pauses the player.
        click(main, R.id.view_play_music);
        assertFalse(player.isPlaying());
    }

    /**
     * The log is cleared after show(), so only the clicks that follow are counted.
     */
    private static ProVersionDialog showProDialog(MainActivity main, String source) {
        ProVersionDialog dialog = new ProVersionDialog(main);
        dialog.setSource(source);
        dialog.show();
        ShadowLog.clear();
        return dialog;
    }

    @Test
    public void proDialogPurchaseOpensTheStorePageAndEachClickIsLoggedForMusic() {
        MainActivity main = MainActivityTest.startMain(new Intent());
        ProVersionDialog dialog = showProDialog(main, "music");
        dialog.findViewById(R.id.btn_purchase).performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is a VIEW whose data ends in details?id= followed by this package name.
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=" + app.getPackageName()));
        assertEquals("event f1_4_flash_Music_VIP弹窗购买点击次数 Bundle[{}]", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);

        dialog = showProDialog(main, "music");
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        dialog = showProDialog(main, "music");
        dialog.findViewById(R.id.img_close).performClick();
        assertFalse(dialog.isShowing());
        // Each showProDialog clears the log, so this single entry comes from the close click
        // alone; cancel's effect on the log is not checked.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());

        dialog = showProDialog(main, "settings");
        dialog.findViewById(R.id.img_close).performClick();
        assertFalse(dialog.isShowing());
        // The same close click with source "settings" logs nothing, so the entry depends on the
        // source being "music".
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }
}
