/*
 * Checks the floating bubble from FloatWindowService through the windows it adds to the
 * WindowManager shadow. A tap replaces the bubble with a panel whose buttons work the torch, open
 * MainActivity or talk to it when it is in front, and close the panel again. A drag moves the
 * bubble, which on release snaps to the nearer side and later fades. Window changes are animated,
 * so each tap is followed by idle(400) before the window list is read.
 */
package com.quaratro.ldsg;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.service.FloatWindowService;
import com.quaratro.ldsg.util.DisplayUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FloatWindowTest extends AppTest {
    private WindowManager windowManager;
    private int screenWidth;

    /**
     * The service is created before each test, so windows().get(0) is always the bubble at the
     * start.
     */
    @Before
    public void startBubble() {
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        Robolectric.buildService(FloatWindowService.class).create();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * The coordinates are given as the event position and read by the view as screen positions, so
     * they match the window's LayoutParams x and y.
     */
    private static void touch(View view, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, rawX, rawY, 0));
    }

    private static void tap(View bubble) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        // The touch lands 10 px inside the bubble's top left corner in screen terms; it goes down
        // and up at the same point, so it counts as a tap, not a drag.
        touch(bubble, MotionEvent.ACTION_DOWN, params.x + 10, params.y + 10);
        touch(bubble, MotionEvent.ACTION_UP, params.x + 10, params.y + 10);
    }

    private View tapBubble() {
        tap(windows().get(0));
        idle(400);
        // The panel is the window added last.
        return windows().get(windows().size() - 1);
    }

    @Test
    public void aTapOpensThePanelWhoseTorchButtonTogglesASteadyTorch() throws Exception {
        View bubble = windows().get(0);
        // The bubble starts at the right edge, its x being the screen width less 52 dp.
        assertEquals(screenWidth - DisplayUtil.dpToPx(app, 52), ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
        View panel = tapBubble();
        assertTrue(panel.findViewById(R.id.img_light) != null);
        assertFalse(windows().contains(bubble));

        View light = panel.findViewById(R.id.img_light);
        light.performClick();
        assertTrue(light.isSelected());
        awaitTorch(true);
        assertTorchStayOn();
        light.performClick();
        assertFalse(light.isSelected());
        awaitTorch(false);

        panel.findViewById(R.id.img_center).performClick();
        idle(400);
        assertFalse(windows().contains(panel));
        assertTrue(windows().contains(bubble));

        // A tap on the bubble while the closed panel still slides away opens a new panel, and
        // only the old one goes.
        View closing = tapBubble();
        closing.findViewById(R.id.img_center).performClick();
        tap(bubble);
        idle(400);
        assertEquals(1, windows().size());
        assertFalse(windows().contains(closing));
    }

    private void assertTorchStayOn() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            assertTrue(torch());
            Thread.sleep(5);
        }
    }

    @Test
    public void musicAndEnterButtonsOpenTheAppOrTellItWhenItIsInFront() {
        View panel = tapBubble();
        panel.findViewById(R.id.img_music).performClick();
        Intent music = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), music.getComponent().getClassName());
        // With MainActivity not in front, the music button starts it with page 3.
        assertEquals(3, music.getIntExtra("page", 0));

        MainActivityTest.startMain(new Intent());
        shadowOf(app).clearNextStartedActivities();
        // Once MainActivity has started, the same button sends the music broadcast instead of
        // starting an activity.
        panel.findViewById(R.id.img_music).performClick();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.quaratro.ldsg.float.music", broadcasts.get(broadcasts.size() - 1).getAction());
        panel.findViewById(R.id.img_enter).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aDragMovesTheBubbleWhichSnapsToTheNearerEdgeAndFades() {
        View bubble = windows().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        touch(bubble, MotionEvent.ACTION_DOWN, params.x + 10, params.y + 10);
        // While dragging, the bubble's x and y follow the raw touch position exactly.
        touch(bubble, MotionEvent.ACTION_MOVE, 100, 400);
        assertEquals(100, params.x);
        assertEquals(400, params.y);
        touch(bubble, MotionEvent.ACTION_UP, 100, 400);
        idle(400);
        // x = 100 is nearer the left edge, so on release the bubble snaps to 4 dp from the left.
        assertEquals(DisplayUtil.dpToPx(app, 4), params.x);
        assertEquals(1f, bubble.getAlpha(), 0.01f);
        // After 7.5 s with no touch the bubble fades to 40% alpha.
        idle(7500);
        assertEquals(0.4f, bubble.getAlpha(), 0.01f);
    }
}
