/*
 * Loads each control from AppSettings, then attaches listeners that write each change straight
 * back; the power-save and SMS switches also start or stop the matching listener service. The SMS
 * switch goes through a permission check, and EasyPermissions calls enableSmsFlash once the grant
 * arrives. The two time texts display getTimeLimit and are redrawn after each picker choice.
 */
package com.quaratro.ldsg.ui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.data.AppSettings;
import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.service.LevelListenerService;
import com.quaratro.ldsg.service.SmsListenerService;
import com.quaratro.ldsg.util.Permissions;

import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The PREFERENCE page: the SMS flash and the rules under which nothing flashes.
 */
public class PreferenceFragment extends BaseFragment {

    /**
     * Assigned in onCreate after super, so BaseFragment's init and initData hooks, which
     * super.onCreate runs, would see it null.
     */
    private AppSettings settings;

    /**
     * Kept as fields because the permission result and the time pickers update them.
     */
    private SwitchCompat smsSwitch;
    private TextView startText;
    private TextView endText;

    public static PreferenceFragment newInstance() {
        return new PreferenceFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_preference;
    }

    @Override
    public String getFragmentName() {
        return PreferenceFragment.class.getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity is already set, because onAttach runs before onCreate.
        settings = AppSettings.getInstance(activity.getApplication());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        smsSwitch = view.findViewById(R.id.sw_sms);
        SwitchCompat callSwitch = view.findViewById(R.id.sw_skip_call);
        SwitchCompat screenSwitch = view.findViewById(R.id.sw_skip_screen);
        SwitchCompat powerSwitch = view.findViewById(R.id.sw_power_save);
        AppCompatSeekBar levelSeekBar = view.findViewById(R.id.seek_power_level);
        final TextView levelText = view.findViewById(R.id.tv_power_level);
        SwitchCompat timeSwitch = view.findViewById(R.id.sw_time_limit);
        startText = view.findViewById(R.id.tv_time_start);
        endText = view.findViewById(R.id.tv_time_end);

        // Like the call switch, the SMS switch shows on only while the permission is held.
        smsSwitch.setChecked(settings.getSmsFlash().isOpen() && Permissions.hasReceiveSmsPermission(activity));
        callSwitch.setChecked(settings.isSkipDuringCall());
        screenSwitch.setChecked(settings.isSkipWhenScreenOn());
        powerSwitch.setChecked(settings.isPowerSaveEnabled());
        // The seek bar's progress is the stored percent itself: 20 shows as "20%" below it.
        levelSeekBar.setProgress(settings.getPowerSaveLevel());
        levelText.setText(String.format(Locale.getDefault(), "%d%%", settings.getPowerSaveLevel()));
        timeSwitch.setChecked(settings.isTimeLimitEnabled());
        showTimeWindow();

        // An OnClickListener rather than a check listener, so the setChecked calls in
        // onViewCreated and enableSmsFlash never reach it; on a click, isChecked is already the
        // new state.
        smsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning it on without the permission leaves it off until the grant.
                if (smsSwitch.isChecked() && !Permissions.hasReceiveSmsPermission(activity)) {
                    // Undoes the toggle the click just made, so the saved setting stays unchanged
                    // while the request is pending.
                    smsSwitch.setChecked(false);
                    Permissions.requestReceiveSms(PreferenceFragment.this);
                    return;
                }
                setSmsFlash(smsSwitch.isChecked());
            }
        });
        // Registered after the initial setChecked calls, so loading the saved values writes
        // nothing back.
        callSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setSkipDuringCall(isChecked);
            }
        });
        screenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setSkipWhenScreenOn(isChecked);
            }
        });
        powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setPowerSaveEnabled(isChecked);
                // The battery watcher runs only while power saving is on.
                runService(LevelListenerService.class, isChecked);
            }
        });
        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the drag; the setting is saved once, when the finger
                // lifts.
                levelText.setText(String.format(Locale.getDefault(), "%d%%", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Example: dragging from 20 to 35 rewrites the label many times but stores 35
                // once.
                settings.setPowerSaveLevel(seekBar.getProgress());
            }
        });
        timeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setTimeLimitEnabled(isChecked);
            }
        });
        startText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(true);
            }
        });
        endText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(false);
            }
        });
    }

    /**
     * start picks the window's start, otherwise its end; the picker opens on the stored time.
     */
    private void pickTime(final boolean start) {
        int[] window = settings.getTimeLimit();
        // Example: for the end, index 2 opens the picker on window[2] and window[3], which are 7
        // and 0 until set.
        int index = start ? 0 : 2;
        // The final true makes a 24-hour picker, matching hours stored as 0 to 23.
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (start) {
                    settings.setTimeLimitStart(hourOfDay, minute);
                } else {
                    settings.setTimeLimitEnd(hourOfDay, minute);
                }
                // Reads the store again rather than using the picked values, so the texts show
                // exactly what was saved.
                showTimeWindow();
            }
        }, window[index], window[index + 1], true).show();
    }

    private void showTimeWindow() {
        int[] window = settings.getTimeLimit();
        // Example: 22 and 0 show as "22:00", 7 and 0 as "07:00".
        startText.setText(String.format(Locale.getDefault(), "%02d:%02d", window[0], window[1]));
        endText.setText(String.format(Locale.getDefault(), "%02d:%02d", window[2], window[3]));
    }

    private void setSmsFlash(boolean open) {
        settings.setSmsFlashOpen(open);
        // Switching off also stops SmsListenerService, so no SMS listener stays behind.
        runService(SmsListenerService.class, open);
    }

    private void runService(Class<?> service, boolean run) {
        Intent intent = new Intent(activity, service);
        if (run) {
            // Starting a running service only delivers another start command, and stopping one
            // that is not running does nothing, so the switches can call this repeatedly.
            activity.startService(intent);
        } else {
            activity.stopService(intent);
        }
    }

    /**
     * EasyPermissions calls this when request 1112 comes back with every permission granted.
     */
    @AfterPermissionGranted(1112)
    public void enableSmsFlash() {
        // setChecked does not fire the click listener, so setSmsFlash is called here directly.
        smsSwitch.setChecked(true);
        setSmsFlash(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding is what lets EasyPermissions find and run the annotated method; without it
        // enableSmsFlash never runs.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
