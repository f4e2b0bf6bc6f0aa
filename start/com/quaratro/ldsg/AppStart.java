/*
 * Walks one Robolectric session through the app's screens. Before each capture it moves the main
 * looper's fake clock forward, so posted and delayed work has already run. The intent the splash
 * started is used to build MainActivity; after that, tabs are reached by their visible text and
 * menus by view id. Native graphics mode lets draw() produce real pixels, and the qualifiers fix a
 * 360x640 dp xhdpi screen, so captures come out 720x1280 px.
 */
package com.quaratro.ldsg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the launcher activity under Robolectric, lets the splash's 2.5 s pass,
 * follows it into MainActivity and writes a PNG of each screen it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void launch() throws IOException {
        // Robolectric's MediaPlayer plays a source only once told its length: the sample is 0.5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(300);
        capture(splash, "1-splash");
        idle(2500);
        // Pops the intent the splash started in the 2.8 s of fake time so far; it is null if
        // nothing was started.
        Intent next = shadowOf(splash).getNextStartedActivity();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(500);
        capture(main, "2-flash-call");
        clickTab(main, "Notification");
        capture(main, "3-flash-notification");
        clickTab(main, "Music");
        capture(main, "4-flash-music");
        clickTab(main, "PREFERENCE");
        capture(main, "5-preference");
        main.findViewById(R.id.menu_settings).performClick();
        idle(500);
        capture(main, "6-settings");
        main.findViewById(R.id.menu_translate).performClick();
        idle(500);
        capture(main, "7-translate");
    }

    /**
     * Taps the tab with that title, as a user picks a page.
     */
    private static void clickTab(Activity activity, String title) {
        ArrayList<View> found = new ArrayList<>();
        // Matching ignores case and accepts substrings, so "PREFERENCE" still finds its tab. The
        // first match in view order is tapped, and no match makes get(0) throw.
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle(1000);
    }

    private static void idle(long ms) {
        // Runs every task that falls due within ms of fake time, moving the clock forward by that
        // much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void capture(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Uses the size from the last layout; a view never laid out is 0x0, and createBitmap
        // throws on that.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 is ignored; a capture with the same name
            // overwrites the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
