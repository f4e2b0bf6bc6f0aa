/*
 * Shows a settings screen with two switches whose states are stored in AppSettings: one starts or
 * stops FloatWindowService, the other only stores a boot flag. The settings object is fetched in
 * onCreate, and onViewCreated then reads it to set both switches before wiring their listeners.
 * Turning the float switch on needs overlay permission. Without it, the switch is reset to off and
 * permission is requested. onActivityResult then brings the switch, the stored flag and the
 * service into line with the permission's outcome.
 */
package com.quaratro.ldsg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;

import com.quaratro.ldsg.MainActivity;
import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.data.AppSettings;
import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.service.FloatWindowService;
import com.quaratro.ldsg.util.Permissions;

public class SettingsFragment extends BaseFragment {

    /**
     * Shared by onCreate, the switch listeners and onActivityResult, so it must be set before
     * onViewCreated reads it.
     */
    private AppSettings settings;

    /**
     * Kept as a field rather than a local because onActivityResult changes it after onViewCreated
     * has returned.
     */
    private SwitchCompat floatSwitch;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment lifecycle runs onCreate before onViewCreated, so settings is non-null when
        // the switches are first set.
        settings = AppSettings.getInstance(activity.getApplication());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((MainActivity) activity).setToolbar(toolbar);
        floatSwitch = view.findViewById(R.id.sw_float);
        SwitchCompat bootSwitch = view.findViewById(R.id.sw_boot);

        floatSwitch.setChecked(settings.isFloatEnabled());
        // This runs before the checked-change listener is attached, so restoring the saved state
        // neither tracks an event nor writes the value back.
        bootSwitch.setChecked(settings.isBootEnabled());

        floatSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("3-2-1\u4fa7\u8fb9\u680f-\u6d6e\u7a97\u5f00\u5173\u70b9\u51fb\u6b21\u6570");

                // When onClick runs, isChecked already holds the new toggled state, so an
                // unchecked switch means the user turned it off; stopping needs no permission
                // check.
                if (!floatSwitch.isChecked()) {
                    settings.setFloatEnabled(false);
                    activity.stopService(new Intent(activity, FloatWindowService.class));
                    return;
                }

                //无悬浮窗权限 先申请
                if (!Permissions.canDrawOverlays(activity)) {
                    Permissions.requestOverlayPermission(SettingsFragment.this);
                    // Puts the switch back to off until permission is granted; onActivityResult
                    // turns it on if the user allows it.
                    floatSwitch.setChecked(false);
                    return;
                }

                settings.setFloatEnabled(floatSwitch.isChecked());
                //开启悬浮 并有权限
                if (floatSwitch.isChecked()) {
                    activity.startService(new Intent(activity, FloatWindowService.class));
                    return;
                }
                //关闭悬浮
                activity.stopService(new Intent(activity, FloatWindowService.class));
            }
        });
        // Unlike the float switch, this fires on any checked change made after registration,
        // including programmatic ones, and saves each change at once.
        bootSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trackEvent("3-2-1\u4fa7\u8fb9\u680f-\u81ea\u542f\u52a8\u5f00\u5173\u70b9\u51fb\u6b21\u6570");
                settings.setBootEnabled(isChecked);
            }
        });
    }

    @Override
    public String getFragmentName() {
        return SettingsFragment.class.getSimpleName();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1115 is handled; any other result goes to super and nothing else.
        if (requestCode == 1115 //监听覆盖应用时的权限
                ) {
            if (Permissions.canDrawOverlays(activity)) {
                // setChecked does not fire the float switch's OnClickListener, so the flag is
                // saved and the service started directly here.
                floatSwitch.setChecked(true);
                settings.setFloatEnabled(true);
                activity.startService(new Intent(activity, FloatWindowService.class));
            } else {
                // Denied permission resets all three together: switch, stored flag and running
                // service.
                floatSwitch.setChecked(false);
                settings.setFloatEnabled(false);
                activity.stopService(new Intent(activity, FloatWindowService.class));
            }
        }
    }
}
