/*
 * Settings page for flashing on incoming calls: a switch for the feature and two seek bars for the
 * flash on and off times in ms. Stored values from the shared AppSettings are put into the widgets
 * before any listener is attached, and each seek bar writes its value back when the touch is
 * released. A switch click and each view creation go through makeCallPermission. With the
 * phone-state permission, the stored open flag and CallListenerService follow the switch; without
 * it, the permission is requested through EasyPermissions. A return from the system settings
 * screen re-checks the permission and sets the switch, flag and service to match.
 */
package com.quaratro.ldsg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratro.ldsg.MainActivity;
import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.bean.FlashData;
import com.quaratro.ldsg.data.AppSettings;
import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.service.CallListenerService;
import com.quaratro.ldsg.util.Permissions;

import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Call 设置
 * <p>
 */
public class FlashCallFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    /**
     * Taken in onCreate, before onViewCreated reads the stored call-flash data from it.
     */
    private AppSettings flashSettings;
    private SwitchCompat callSwitch;
    private AppCompatSeekBar onSeekBar;
    private AppCompatSeekBar offSeekBar;
    private TextView onTimeText;
    private TextView offTimeText;


    public static FlashCallFragment newInstance() {
        return new FlashCallFragment();
    }

    /*======================================================================================
     * Lifecycle
     * ====================================================================================*/
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_call;
    }

    @Override
    public String getFragmentName() {
        return FlashCallFragment.class.getSimpleName();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // returning from the app settings screen
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // The user may have granted or revoked the permission on the settings screen, so all
            // three of the switch, the stored flag and the service are set from the current
            // permission state.
            if (Permissions.hasPhoneStatePermission(activity)) {
                callSwitch.setChecked(true);
                flashSettings.setCallFlashOpen(true);
                activity.startService(new Intent(activity, CallListenerService.class));
            } else {
                callSwitch.setChecked(false);
                flashSettings.setCallFlashOpen(false);
                activity.stopService(new Intent(activity, CallListenerService.class));
            }
        }
    }

    // permissions granted
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // This only checks the switch. The stored flag and the service are updated by
        // makeCallPermission, which @AfterPermissionGranted ties to request code 1111.
        callSwitch.setChecked(true);
    }

    // permissions denied
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Only the switch is unchecked here. The stored flag keeps its value until updateUi or
        // makeCallPermission next runs with the permission missing.
        callSwitch.setChecked(false);

        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .build()
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flashSettings = AppSettings.getInstance(activity.getApplication());
        trackEvent("1-flash-call出现次数");
    }

    @Override
    protected void init(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        callSwitch = view.findViewById(R.id.sw_call);
        onSeekBar = view.findViewById(R.id.seek_call_on);
        offSeekBar = view.findViewById(R.id.seek_call_off);
        onTimeText = view.findViewById(R.id.tv_call_on_frequency);
        offTimeText = view.findViewById(R.id.tv_call_off_frequency);

        // 闪光灯配置文件
        final FlashData flashData = flashSettings.getCallFlash();
        // This runs before the seek bar listeners are attached, so its setProgress calls fire no
        // listener and save nothing. That is why updateUi sets the ms labels itself.
        updateUi(flashData);

        // 控件事件
        callSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackEvent("1-1-flash-call-来电闪光开关点击次数");
                // CompoundButton toggles its checked state before it calls the click listener, so
                // makeCallPermission sees the state the user just chose.
                makeCallPermission();
            }
        });

        onSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The label follows the thumb live, but nothing is stored until the touch ends.
                onTimeText.setText(String.format("%sms", i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                trackEvent("1-1-flash-call-开启时长点击次数");
                // The value is saved once per drag, on release, not on each progress step.
                flashSettings.setCallOnTime(seekBar.getProgress());
            }
        });
        offSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                offTimeText.setText(String.format("%sms", i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                trackEvent("1-1-flash-call-关闭时长点击次数");
                flashSettings.setCallOffTime(seekBar.getProgress());
            }
        });

        final TextView previewView = view.findViewById(R.id.tv_flash_preview);
        final TextView doneView = view.findViewById(R.id.tv_flash_done);
        //  预览事件
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackEvent("1-1-flash-call-预览点击次数");
                // The preview uses the current, possibly unsaved, seek bar values. previewFlash's
                // boolean result becomes the button's selected state.
                boolean preview = ((MainActivity) activity).previewFlash(onSeekBar.getProgress(), offSeekBar.getProgress());
                previewView.setSelected(preview);
            }
        });
        // 完成事件
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackEvent("1-1-flash-call-完成点击次数");
                // This only confirms. Both times were already stored on release, and the switch
                // state by makeCallPermission.
                Toast.makeText(activity, "Successfully", Toast.LENGTH_SHORT).show();
            }
        });
        // Each view creation syncs the service with the switch state set by updateUi, or asks for
        // the permission if it is missing.
        makeCallPermission();
    }

    /*======================================================================================
     * Method
     * ====================================================================================*/
    @Override
    protected void lazyLoad() {

    }

    private void updateUi(FlashData data) {
        // With no stored data, the widgets keep their layout defaults and the stored flag is not
        // touched.
        if (data == null) return;

        // Without the permission, both the switch and the stored flag are forced off, so the saved
        // state never shows the feature on while it cannot work.
        if (Permissions.hasPhoneStatePermission(activity)) {
            callSwitch.setChecked(data.isOpen());
        } else {
            callSwitch.setChecked(false);
            flashSettings.setCallFlashOpen(false);
        }

        onSeekBar.setProgress(data.getOnTime());
        offSeekBar.setProgress(data.getOffTime());
        onTimeText.setText(String.format(Locale.getDefault(), "%dms", data.getOnTime()));
        offTimeText.setText(String.format(Locale.getDefault(), "%dms", data.getOffTime()));
    }

    /**
     * The switch state is the single input. For example, a click that turns it off while the
     * permission is held stores false and stops CallListenerService.
     */
    @AfterPermissionGranted(1111)
    public void makeCallPermission() {
        if (Permissions.hasPhoneStatePermission(activity)) {
            // 闪光灯开启状态
            flashSettings.setCallFlashOpen(callSwitch.isChecked());
            if (callSwitch.isChecked()) {
                activity.startService(new Intent(activity, CallListenerService.class));
            } else {
                activity.stopService(new Intent(activity, CallListenerService.class));
            }
            // 已经有权限
        } else {
            // 请求权限
            Permissions.requestPhoneState(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied, and to the @AfterPermissionGranted method when that method's code
        // matches.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void release() {
        // This stops BaseFlashService. CallListenerService is left as the switch set it.
        if (activity != null)
            activity.stopService(new Intent(activity, BaseFlashService.class));
    }
}
