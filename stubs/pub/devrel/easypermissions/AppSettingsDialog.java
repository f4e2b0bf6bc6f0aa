/*
 * Builder keeps only the fragment and lacks the library's title, rationale and request-code
 * setters.
 */
package pub.devrel.easypermissions;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

/**
 * Stand-in for EasyPermissions' settings dialog (its served build takes AndroidX fragments only):
 * tells that a permission is needed and, on OK, opens this app's details in the system settings;
 * the fragment gets the result under DEFAULT_SETTINGS_REQ_CODE.
 */
public class AppSettingsDialog {
    public static final int DEFAULT_SETTINGS_REQ_CODE = 16061;

    private final Fragment fragment;

    private AppSettingsDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    public void show() {
        // Cancel sends the fragment no result, whereas the library's dialog still reports one.
        new AlertDialog.Builder(fragment.getActivity())
                .setMessage("A permission this feature needs is turned off. Turn it on in the app's settings.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", fragment.getActivity().getPackageName(), null));
                        fragment.startActivityForResult(intent, DEFAULT_SETTINGS_REQ_CODE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static class Builder {
        private final Fragment fragment;

        public Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(fragment);
        }
    }
}
