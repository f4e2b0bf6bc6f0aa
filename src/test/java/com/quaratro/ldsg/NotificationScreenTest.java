/*
 * Tests for the notification page, run on a tall screen so every grid row is bound. installApp
 * registers a fake launcher activity with the package manager shadow. name and checked read a
 * bound row's label and checkbox by adapter position. The first test checks that the grid lists
 * launcher apps by name under a full-width header, and that a tap toggles monitoring only once
 * listener access exists. The second test checks that the page switch goes through the listener
 * settings screen and that the times seek bar drives the stored count and the preview.
 */
package com.quaratro.ldsg;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.ui.NotificationFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tall screen, so that the grid shows its apps below the header.
 */
@Config(qualifiers = "w360dp-h1400dp")
public class NotificationScreenTest extends AppTest {

    /**
     * Each call adds one ResolveInfo answering the MAIN/LAUNCHER intent, labelled through
     * nonLocalizedLabel and owned by the given package.
     */
    private void installApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /**
     * Only bound rows have a view holder; an unbound position yields null, and this throws.
     */
    private static String name(RecyclerView grid, int position) {
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_app_name)).getText().toString();
    }

    private static boolean checked(RecyclerView grid, int position) {
        return ((CompoundButton) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.check_app)).isChecked();
    }

    @Test
    public void theGridListsLauncherAppsAndTappingOneNeedsAccessThenStoresIt() throws Exception {
        installApp("com.example.mail", "Mail");
        installApp("com.example.chat", "Chat");
        // Mail is stored as checked before the activity starts, so its row must come up checked.
        settings().setAppChecked("Mail", "com.example.mail", true);
        MainActivity main = MainActivityTest.startMain(new Intent().putExtra("page", 1));
        answerPermissionRequest(main, true);
        RecyclerView grid = main.findViewById(R.id.recycler_view);
        // Polls up to 200 times, sleeping 10 ms and idling 20 ms, until the adapter holds at least
        // two items. It then idles once more so the full list binds before positions are read.
        for (int i = 0; i < 200 && grid.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(10);
            idle(20);
        }
        idle(100);
        // The header, then this app's own launcher among the two, sorted by name.
        assertEquals(4, grid.getAdapter().getItemCount());
        // The header at position 0 takes two spans; app rows take one.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup().getSpanSize(1));
        assertEquals("Chat", name(grid, 1));
        assertEquals("Mail", name(grid, 3));
        assertFalse(checked(grid, 1));
        assertTrue(checked(grid, 3));

        // Without notification access a tap asks for it and checks nothing.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(100);
        // The dialog is the request for access, and Chat's row stays unchecked; dismissing it
        // clears the way for the next taps.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(checked(grid, 1));
        ShadowDialog.getLatestDialog().dismiss();

        // Listing this package's NotificationService in enabled_notification_listeners is what
        // grants listener access in this test.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.quaratro.ldsg.service.NotificationService");
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping Chat checks it and tapping Mail unchecks it, so the stored map holds only Chat
        // and the notification flash is opened.
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle(100);
        assertTrue(checked(grid, 1));
        assertFalse(checked(grid, 3));
        assertTrue(settings().getNotificationFlash().isOpen());
        assertEquals(Collections.singletonMap("com.example.chat", "Chat"), settings().getMonitoredApps());
    }

    @Test
    public void switchNeedsListenerAccessReadBackFromTheSettingsScreen() throws Exception {
        MainActivity main = MainActivityTest.startMain(new Intent().putExtra("page", 1));
        answerPermissionRequest(main, true);
        CompoundButton notificationSwitch = main.findViewById(R.id.sw_notification);
        // Without listener access the switch stays off and a dialog appears; its positive button
        // starts the listener settings screen for a result.
        notificationSwitch.performClick();
        idle();
        assertFalse(notificationSwitch.isChecked());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent listenerSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, listenerSettings.getAction());

        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.quaratro.ldsg.service.NotificationService");
        // The result code is 0, yet the switch turns on, so the page re-reads the secure setting
        // on return instead of trusting the code.
        shadowOf(main).receiveResult(listenerSettings, 0, null);
        idle();
        assertTrue(notificationSwitch.isChecked());
        assertTrue(settings().getNotificationFlash().isOpen());

        NotificationFragment page = MainActivityTest.find(main.getSupportFragmentManager(), NotificationFragment.class);
        SeekBar times = (SeekBar) page.getView().findViewById(R.id.seek_notification_times);
        // After the drag to 0.2 of the bar, the stored times must equal the bar's progress, and
        // the preview must flash exactly that many times.
        CallScreenTest.drag(times, 0.2f);
        assertEquals(times.getProgress(), settings().getNotificationFlash().getTimes());
        page.getView().findViewById(R.id.tv_flash_preview).performClick();
        assertEquals(times.getProgress(), countFlashes());
    }
}
