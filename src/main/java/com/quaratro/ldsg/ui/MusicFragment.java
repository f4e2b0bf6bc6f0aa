/*
 * Plays a looping sample sound and runs a music-driven flash mode through BaseFlashService. The
 * play view and the START/STOP button both start the MediaPlayer and then call openRecorder, which
 * checks the record-audio permission and the music-flash access held by AppSettings. Only when
 * both pass does openRecorder start the service with flash type 4, set flashing, and start the
 * point view and the rotating wave animation. Otherwise it pauses the player and either requests
 * the permission or shows ProVersionDialog. stopFlashing undoes the running state and stops the
 * service, and it runs on every onStop.
 */
package com.quaratro.ldsg.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.data.AppSettings;
import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.util.Permissions;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MusicFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    /**
     * Created in onCreate and released in onDestroy; the click handlers and openRecorder use it
     * without a null check.
     */
    private MediaPlayer player;

    private MusicPointView pointView;
    private TextView flashButton;

    private TextView statusText;
    private ImageView playIcon;

    private ValueAnimator rotationAnimator;

    /**
     * True only after openRecorder has started the flash service; the button handler reads it to
     * choose between stopping and starting.
     */
    private boolean flashing;
    private AppSettings settings;

    public MusicFragment() {
    }

    public static MusicFragment newInstance() {
        return new MusicFragment();
    }

    /**
     * Resets the flag, the button, the point view, the animation and the status text, then stops
     * the service. The null checks let it run before onViewCreated has assigned the views, and any
     * exception is printed rather than thrown.
     */
    private void stopFlashing() {
        try {
            flashing = false;
            if (flashButton != null) {
                flashButton.setSelected(false);
                flashButton.setText("START");
                pointView.stopPlaying();
            }

            if (rotationAnimator != null) {
                rotationAnimator.cancel();
            }

            if (statusText != null) {
                statusText.setText("Catching music");
            }
            if (activity != null)
            {
                activity.stopService(new Intent(activity, BaseFlashService.class));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = MediaPlayer.create(activity, R.raw.sound);
        // Looping keeps the sample playing until it is paused. The player is only freed in onDestroy().
        player.setLooping(true);
        settings = AppSettings.getInstance(activity.getApplication());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View playMusicView = view.findViewById(R.id.view_play_music);
        playIcon = view.findViewById(R.id.img_play);
        // Toggles preview playback; starting it also calls openRecorder, which may pause the
        // player again or start the flash service.
        playMusicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("1-4-flash-Music-试听点击次数");
                if (player.isPlaying()) {
                    player.pause();
                    playIcon.setSelected(false);
                } else {
                    player.start();
                    playIcon.setSelected(true);
                    openRecorder();
                }
            }
        });
        flashButton = view.findViewById(R.id.tv_play_flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When flashing, the handler pauses audio, resets the UI and calls stopFlashing to
                // stop the service; otherwise it starts audio and shows the running state before
                // openRecorder decides whether flashing really starts.
                if (flashing) {
                    trackEvent("1-4-flash-Music-关闭闪光点击次数");
                    if (player.isPlaying()) {
                        player.pause();
                    }
                    playIcon.setSelected(false);
                    flashButton.setSelected(false);
                    flashButton.setText("START");
                    pointView.stopPlaying();
                    stopFlashing();
                } else {
                    trackEvent("1-4-flash-Music-开启闪光点击次数");
                    if (!player.isPlaying()) {
                        player.start();
                    }
                    playIcon.setSelected(true);
                    flashButton.setSelected(true);
                    flashButton.setText("STOP");
                    pointView.startPlaying();
                    openRecorder();
                }
            }
        });


        pointView = view.findViewById(R.id.view_play_bg);

        MusicButtonView waveCircle = view.findViewById(R.id.wave_music);
        statusText = view.findViewById(R.id.tv_music);
        // Spins the wave view one full turn every 2000 ms at constant speed, restarting
        // indefinitely until stopFlashing or onStop cancels it; only openRecorder starts it.
        rotationAnimator = ObjectAnimator.ofFloat(waveCircle, "Rotation", 0f, 360f);
        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setDuration(2000);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_music;
    }

    @Override
    public String getFragmentName() {
        return MusicFragment.class.getSimpleName();
    }

    @Override
    protected void lazyLoad() {
        trackEvent("1-flash-Music出现次数");
    }

    /**
     * Leaving the screen always ends flashing and stops the service, so the flash does not keep
     * running while the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (rotationAnimator !=null)
        {
            rotationAnimator.cancel();
        }
        if (pointView!=null)
        {
            pointView.stopPlaying();
        }
        stopFlashing();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Forwards the results to EasyPermissions, which calls onPermissionsDenied or reruns the
     * method annotated for the granted request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * EasyPermissions calls this again after a grant for request code 1113, so flashing starts
     * without another tap once record-audio is granted.
     */
    @AfterPermissionGranted(1113)
    public void openRecorder() {
        if (Permissions.hasRecordAudioPermission(activity))
        {
            // Without music-flash access, the player is paused and the upsell dialog opens with
            // source "music", which turns on the dialog's own click events.
            if (!settings.hasMusicFlashAccess())
            {
                flashing = false;
                player.pause();
                playIcon.setSelected(false);
                ProVersionDialog dialog = new ProVersionDialog(activity);
                dialog.setSource("music");
                dialog.show();
                trackEvent("1-4-flash-Music-VIP弹窗出现次数");
            }
            else
            {
                flashing = true;
                Intent serviceIntent = new Intent(activity, BaseFlashService.class);
                serviceIntent.putExtra("extra_flash_type", 4);
                activity.startService(serviceIntent);
                // Usage is marked on every successful start, before the UI switches to the running
                // state.
                settings.markMusicFlashUsed();
                flashButton.setSelected(true);
                flashButton.setText("STOP");
                pointView.startPlaying();
                if (rotationAnimator != null) {
                    rotationAnimator.start();
                }
                if (statusText != null) {
                    statusText.setText("Listening to...");
                }
            }
        }
        else
        {
            // Without the permission, audio stops and the permission is requested; a later grant
            // reaches openRecorder again through the annotation.
            flashing = false;
            Permissions.requestRecordAudio(this);
            player.pause();
            playIcon.setSelected(false);
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial opens the system app-settings dialog; an ordinary denial just
        // leaves flashing off.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
        {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // player is still null if this runs before onCreate has created it.
        if (player != null)
        {
            player.release();
        }
    }
}
