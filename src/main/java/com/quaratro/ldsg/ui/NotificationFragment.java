/*
 * Builds the screen for flashing on incoming notifications: a settings header with an on/off
 * switch, on-time, off-time and count seek bars, and preview and done buttons, sitting above a
 * two-column grid of apps from AppListAdapter. Stored values come from AppSettings through
 * bindFlashData and are written back when a seek bar is released or the switch changes. Turning
 * flashing on, from the switch or by checking an app, needs notification listener access: with it
 * NotificationService is started, and without it a dialog leads to the system settings.
 * onActivityResult applies the outcome for request code 1114. AppLoadTask loads the apps
 * asynchronously and fills the grid when ready.
 */
package com.quaratro.ldsg.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratro.ldsg.MainActivity;
import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.data.AppLoadTask;
import com.quaratro.ldsg.data.AppSettings;
import com.quaratro.ldsg.bean.AppInfo;
import com.quaratro.ldsg.bean.FlashData;
import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.service.NotificationService;
import com.quaratro.ldsg.util.DisplayUtil;
import com.quaratro.ldsg.util.Permissions;

import java.util.List;
import java.util.Locale;

public class NotificationFragment extends BaseFragment {
    private AppSettings settings;
    private AppListAdapter appAdapter;
    private SwitchCompat notificationSwitch;
    private AppCompatSeekBar onTimeSeekBar, offTimeSeekBar, timesSeekBar;
    private TextView onFrequencyText, offFrequencyText, timesText;
    private ProgressBar progressBar;

    public NotificationFragment() {
    }

    /**
     * Copies stored values into the header. The labels are set here directly because the seek bar
     * listeners are attached only after this call, so setProgress cannot update them; a null data
     * leaves the widgets at their layout defaults.
     */
    private void bindFlashData(FlashData data) {
        if (data != null) {
            notificationSwitch.setChecked(data.isOpen());
            onTimeSeekBar.setProgress(data.getOnTime());
            offTimeSeekBar.setProgress(data.getOffTime());
            timesSeekBar.setProgress(data.getTimes());
            onFrequencyText.setText(String.format(Locale.getDefault(), "%dms", data.getOnTime()));
            offFrequencyText.setText(String.format(Locale.getDefault(), "%dms", data.getOffTime()));
            timesText.setText(String.format(Locale.getDefault(), "%d times", data.getTimes()));
        }
    }

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notification;
    }

    @Override
    public String getFragmentName() {
        return NotificationFragment.class.getSimpleName();
    }

    @Override
    protected void lazyLoad() {
        trackEvent("1-flash-通知出现次数");
    }

    /**
     * The loaded list replaces the adapter's data and hides the header's progress bar; if the
     * adapter is null the result is dropped.
     */
    private void loadApps() {
        new AppLoadTask(activity, new AppLoadTask.AppLoadCallback() {
            @Override
            public void onAppsLoaded(List<AppInfo> applications) {
                if (appAdapter != null) {
                    appAdapter.setApps(applications);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }).execute();
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button: cancel turns the switch back
     * off, and OK opens the notification listener settings from this fragment.
     */
    private void showPermissionDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.rationale_notification)
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notificationSwitch.setChecked(false);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Permissions.openNotificationListenerSettings(NotificationFragment.this);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false).create().show();
    }

    /**
     * For request code 1114, access is checked again on return, and the switch, the stored flag
     * and NotificationService follow the result; other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1114) {
            if (Permissions.isNotificationListenerEnabled(activity)) {
                notificationSwitch.setChecked(true);
                settings.setNotificationFlashOpen(true);
                activity.startService(new Intent(activity, NotificationService.class));
            } else {
                notificationSwitch.setChecked(false);
                settings.setNotificationFlashOpen(false);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(activity.getApplication());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Uses 2 columns; AppListAdapter's span lookup, which makes the header cover both, needs
        // this manager set before setAdapter.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        // The 8 dp spacing is added only when no decoration exists yet, so a single decoration
        // stays on the view.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new ItemSpacingDecoration(
                    DisplayUtil.dpToPx(activity, 8),
                    DisplayUtil.dpToPx(activity, 8)
            ));
        }
        appAdapter = new AppListAdapter(activity);
        // Checking an app with access turns notification flashing on for the whole screen, setting
        // the switch and starting the service; without access the same dialog as the switch is
        // shown.
        appAdapter.setCallback(new AppListAdapter.AppSelectionCallback() {
            @Override
            public boolean hasNotificationAccess() {
                return Permissions.isNotificationListenerEnabled(activity);
            }

            @Override
            public void enableNotificationFlash() {
                settings.setNotificationFlashOpen(true);
                notificationSwitch.setChecked(true);
                activity.startService(new Intent(activity, NotificationService.class));
            }

            @Override
            public void requestNotificationAccess() {
                showPermissionDialog(activity);
            }
        });
        recyclerView.setAdapter(appAdapter);

        // Inflating with the RecyclerView as parent but not attached gives the header proper
        // layout params before the adapter adds it.
        View header = LayoutInflater.from(activity).inflate(R.layout.notification_header, recyclerView, false);
        onTimeSeekBar = header.findViewById(R.id.seek_notification_on);
        offTimeSeekBar = header.findViewById(R.id.seek_notification_off);
        timesSeekBar = header.findViewById(R.id.seek_notification_times);
        notificationSwitch = header.findViewById(R.id.sw_notification);
        onFrequencyText = header.findViewById(R.id.tv_notification_on_frequency);
        offFrequencyText = header.findViewById(R.id.tv_notification_off_frequency);
        timesText = header.findViewById(R.id.tv_notification_off_times);
        progressBar = header.findViewById(R.id.progress);

        // Until this call the adapter reports zero items, so the grid stays empty.
        appAdapter.setHeaderView(header);

        bindFlashData(settings.getNotificationFlash());

        // isChecked already holds the new state when the click arrives. Turning off always stops
        // NotificationService; turning on without listener access shows the dialog and reverts the
        // switch.
        notificationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("1-3-flash-通知-闪光开关点击次数");
                if (!notificationSwitch.isChecked()) {
                    activity.stopService(new Intent(activity, NotificationService.class));
                    settings.setNotificationFlashOpen(false);
                } else {
                    if (Permissions.isNotificationListenerEnabled(activity)) {
                        settings.setNotificationFlashOpen(true);
                        activity.startService(new Intent(activity, NotificationService.class));
                    } else {
                        showPermissionDialog(activity);
                        notificationSwitch.setChecked(false);
                    }
                }
            }
        });

        // Each seek bar updates its label on every move but saves to AppSettings only when the
        // finger lifts, so one drag writes one value.
        onTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onFrequencyText.setText(String.format(Locale.getDefault(), "%dms", progress));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                trackEvent("1-3-flash-通知-开启时长点击次数");
                settings.setNotificationOnTime(seekBar.getProgress());
            }
        });

        offTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                offFrequencyText.setText(String.format(Locale.getDefault(), "%dms", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                trackEvent("1-3-flash-通知-关闭时长点击次数");
                settings.setNotificationOffTime(seekBar.getProgress());
            }
        });

        timesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timesText.setText(String.format(Locale.getDefault(), "%d times", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                trackEvent("1-3-flash-通知-闪光次数点击次数");
                settings.setNotificationFlashTimes(seekBar.getProgress());
            }
        });

        final TextView previewText = header.findViewById(R.id.tv_flash_preview);
        TextView doneText = header.findViewById(R.id.tv_flash_done);

        previewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("1-3-flash-通知-预览点击次数");
                // Requires the host to be MainActivity; the current on time, off time and count
                // are passed unsaved, and the boolean result becomes the preview button's selected
                // state.
                boolean selected = ((MainActivity) activity).previewFlash(
                        onTimeSeekBar.getProgress(),
                        offTimeSeekBar.getProgress(),
                        timesSeekBar.getProgress()
                );
                previewText.setSelected(selected);
            }
        });

        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("1-3-flash-通知-完成点击次数");
                // Done only logs and shows a toast; each value was already saved when its seek bar
                // was released.
                Toast.makeText(activity, "Successfully", Toast.LENGTH_SHORT).show();
            }
        });

        loadApps();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    /**
     * Stops BaseFlashService whenever the fragment stops; NotificationService is not stopped here.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (activity !=null) {
            activity.stopService(new Intent(activity, BaseFlashService.class));
        }
    }
}
