/*
 * Shows a draggable floating button over other apps and, when it is tapped, swaps it for a small
 * panel with flash, music, enter and close buttons. The button's touch listener either drags the
 * window, snaps it to the nearest side on release, or treats a short still touch as a tap that
 * calls showPanel. showPanel and hidePanel swap the two overlay windows through the shared
 * WindowManager and one shared LayoutParams object. The ignoreTouch flag, fadeTimer and
 * snapAnimator are shared by the touch listener, the panel buttons and the animation callbacks,
 * and they keep those steps in order.
 */
package com.quaratro.ldsg.service;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.MainActivity;
import com.quaratro.ldsg.flash.FlashController;
import com.quaratro.ldsg.flash.FlashControl;
import com.quaratro.ldsg.util.Logger;
import com.quaratro.ldsg.pro.R;

public class FloatWindowService extends Service {

    private WindowManager windowManager;
    /**
     * The small floating button window. It is detached once the panel's first button finishes
     * sliding in, and re-attached by hidePanel.
     */
    private View closeView;

    /**
     * The current panel window, replaced by a fresh inflation on each showPanel call.
     */
    private View panelView;

    private WindowManager.LayoutParams closeParams;
    private WindowManager.LayoutParams panelParams;

    private Context appContext;

    private int screenWidth;
    /**
     * True while the panel is open. DragTouchListener then skips dragging, snapping and tap
     * handling. The center button, the enter button and an outside touch set it back to false.
     */
    private boolean ignoreTouch;
    /**
     * Recomputed on every handled ACTION_UP. It picks the left or right panel layout, the snap
     * side, and the slide directions that hidePanel uses later.
     */
    private boolean onLeftEdge;

    /**
     * One 5-second interval. On finish it fades the button to 40% opacity. A touch-down cancels
     * it, and the end of a drag or a panel close restarts it from the full 5 seconds.
     */
    private CountDownTimer fadeTimer;
    private ValueAnimator snapAnimator;

    /**
     * Holds four slots, filled by bindPanelButtons in the order light, music, enter, center. The
     * arrays built by showPanel and hidePanel index their animations the same way.
     */
    private View[] panelButtons;

    private FlashController flashController;

    /**
     * Set from the "extra_red" start extra. A start intent without extras leaves the earlier value
     * unchanged.
     */
    private boolean redMode;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        // Read once, so a later rotation does not change the snap midpoint or the right-edge
        // position.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // The params must be built before addView, and createCloseParams reads screenWidth and
        // appContext, which are set just above.
        closeParams = createCloseParams();
        closeView = createCloseView();
        windowManager.addView(closeView, closeParams);

        // Both fields point to one LayoutParams object. This flag, and every later change made
        // through panelParams, also applies to the params used for closeView. That is why
        // hidePanel can rebuild the button's position from the values showPanel left behind.
        panelParams = closeParams;
        panelParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        flashController = new FlashController(appContext);

        fadeTimer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                if (closeView != null) {
                    closeView.animate().setDuration(2000).alpha(0.4f).start();
                }
            }
        };
        fadeTimer.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (windowManager != null) {
                if (closeView != null && closeView.isShown()) {
                    windowManager.removeView(closeView);
                }
                if (panelView != null && panelView.isShown()) {
                    windowManager.removeView(panelView);
                }
            }

            if (fadeTimer != null) {
                fadeTimer.cancel();
                fadeTimer = null;
            }

            if (snapAnimator != null) {
                snapAnimator.cancel();
                snapAnimator = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only reads the red-mode flag. Each new start command can change it, but the windows built in
     * onCreate are not rebuilt.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                redMode = extras.getBoolean("extra_red", false);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private View createCloseView() {
        View view = LayoutInflater.from(this).inflate(R.layout.float_close, null);
        view.setOnTouchListener(new DragTouchListener());
        return view;
    }

    /**
     * Places the window's top-left corner at the given raw screen coordinates, so while dragging
     * the corner follows the finger rather than keeping the grab offset.
     */
    public void moveWindow(int x, int y) {
        if (closeView == null) return;
        closeParams.x = x;
        closeParams.y = y;
        try {
            windowManager.updateViewLayout(closeView, closeParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The button starts 4dp from the right edge and 176dp from the top. For example, on a
     * 1080-pixel-wide screen at density 3, x = 1080 - 144 - 12 = 924 and y = 528.
     */
    private WindowManager.LayoutParams createCloseParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.alpha = 100.0f;
        params.width = dpToPx(this, 48f);
        params.height = dpToPx(this, 48f);

        params.x = screenWidth - dpToPx(appContext, 48f) - dpToPx(appContext, 4f);
        params.y = dpToPx(appContext, 176f);
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.TOP | Gravity.START;
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for windows drawn over other
        // apps. Older versions use TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE keeps key input and the keyboard with the app underneath, so the
        // overlay only takes touches.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        return params;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 48dp at density
     * 2.75 gives 132.5, which becomes 132.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }



    /**
     * Attached only to closeView. It tells a drag from a tap by distance and time, measured from
     * the raw position and clock time saved on ACTION_DOWN.
     */
    class DragTouchListener implements View.OnTouchListener {

        private int downX;
        private int downY;
        private long downTime;
        /**
         * Measured in raw pixels, not dp, so the same finger movement counts as a smaller distance
         * on denser screens.
         */
        private int touchSlop = 15;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A touch makes the button fully opaque again and holds off the fade until the
                    // touch ends.
                    if (fadeTimer != null) {
                        fadeTimer.cancel();
                    }
                    closeView.animate().alpha(1f).setDuration(300).start();
                    downX = (int) motionEvent.getRawX();
                    downY = (int) motionEvent.getRawY();
                    downTime = System.currentTimeMillis();
                    if (!ignoreTouch) {
                        Logger.error("FloatWindowService", "onTouch: down");
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // A new drag stops a snap that is still running, so the two do not both write
                    // x to the shared params.
                    if (snapAnimator != null && snapAnimator.isRunning()) {
                        snapAnimator.cancel();
                        snapAnimator = null;
                    }
                    if (!ignoreTouch) {
                        Logger.error("FloatWindowService", "onTouch: move");
                        int moveX = (int) motionEvent.getRawX();
                        int moveY = (int) motionEvent.getRawY();
                        // Movement within 15 pixels of the down point on both axes leaves the
                        // window in place, so small jitter during a tap does not move it.
                        if (Math.abs(moveX - downX) > touchSlop
                                || Math.abs(moveY - downY) > touchSlop) {
                            moveWindow(moveX, moveY);
                            return false;
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (!ignoreTouch) {
                        Logger.error("FloatWindowService", "onTouch: up");
                        int upX = (int) motionEvent.getRawX();
                        int upY = (int) motionEvent.getRawY();
                        // Uses the finger's release position, not the window's. For example, with
                        // screenWidth 1080, a release at x 539 counts as left and one at x 540
                        // counts as right.
                        onLeftEdge = upX < screenWidth / 2;
                        // A tap needs less than 15 pixels of movement on both axes and at most
                        // 1200 ms between down and up. Anything else counts as the end of a drag.
                        if (Math.abs(upX - downX) < touchSlop
                                && Math.abs(upY - downY) < touchSlop
                                && (System.currentTimeMillis() - downTime) <= 1200) {
                            showPanel(onLeftEdge);
                            // Set after showPanel so that later touches on the button, while it is
                            // still attached during the slide-in, cannot open a second panel.
                            ignoreTouch = true;
                            return true;
                        } else {
                            if (closeView != null && closeView.isShown()) {
                                // Snaps from the current x to 4dp from the chosen edge, keeping y.
                                // At density 3 on a 1080-pixel screen, the targets are 12 on the
                                // left and 924 on the right.
                                animateWindowTo(closeView, closeParams.x, onLeftEdge ? dpToPx(getApplicationContext(), 4f) : screenWidth - dpToPx(getApplicationContext(), 4f) - dpToPx(getApplicationContext(), 48f), closeParams.y, windowManager, closeParams);
                            }
                            if (fadeTimer != null) {
                                fadeTimer.start();
                            }
                        }
                    }
                    return false;
                default:
                    return false;
            }
            return false;
        }
    }

    /**
     * Animates only x, over 300 ms, writing y on every frame. Frames are skipped once the view is
     * detached, so a removal during the snap does not make updateViewLayout fail.
     */
    private void animateWindowTo(View view, int fromX, int toX, int newY, WindowManager windowManager, WindowManager.LayoutParams params) {
        snapAnimator = ValueAnimator.ofInt(fromX, toX);
        snapAnimator.setDuration(300);
        snapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.x = (Integer) valueAnimator.getAnimatedValue();
                params.y = newY;
                try {
                    if (windowManager != null && view != null && view.isShown()) {
                        windowManager.updateViewLayout(view, params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        snapAnimator.start();
    }

    /**
     * Inflates the panel for the given side, attaches it at the button's position, and slides the
     * three outer buttons in from offsets near the button. When the first slide ends, the button
     * window is removed.
     */
    private void showPanel(boolean left) {
        panelView = left ? inflateLeftPanel() : inflateRightPanel();

        panelParams.x = closeParams.x;
        // Moves the shared params up 51dp. hidePanel adds the same 51dp back, so the button
        // returns to its earlier y.
        panelParams.y = closeParams.y + dpToPx(this, -51.0f);
        panelParams.width = dpToPx(this, 112.0f);
        panelParams.height = dpToPx(this, 146.0f);

        panelView.setAlpha(0f);

        try {
            windowManager.addView(panelView, panelParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sized to match panelButtons (4 slots), but only slots 0 to 2 get an animation. The
        // center button at slot 3 is skipped in the loop below, so its empty slot is never read.
        TranslateAnimation[] animations = new TranslateAnimation[panelButtons.length];

        if (left) {
            // The slide offsets are given in dp, with the end points at zero. Each button starts
            // displaced toward the closed button's position and ends at its place in the layout.
            // Left-side panels start with negative x offsets and right-side panels with positive
            // ones.
            animations[0] = createSlideAnimation(-31.0f, 0.0f, 53.0f, 0.0f);
            animations[1] = createSlideAnimation(-64.0f, 0.0f, 0.0f, 0.0f);
            animations[2] = createSlideAnimation(-31.0f, 0.0f, -53.0f, 0.0f);
        } else {
            animations[0] = createSlideAnimation(31.0f, 0.0f, 53.0f, 0.0f);
            animations[1] = createSlideAnimation(64.0f, 0.0f, 0.0f, 0.0f);
            animations[2] = createSlideAnimation(31.0f, 0.0f, -53.0f, 0.0f);
        }

        // Only the first button's animation removes closeView, because all three slides share the
        // same 300 ms length.
        animations[0].setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    if (closeView != null && closeView.isShown()) {
                        windowManager.removeView(closeView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        for (int i = 0; i < panelButtons.length; i++) {
            if (i == 3 || panelButtons[i] == null) continue;
            panelButtons[i].animate().alpha(100f);
            panelButtons[i].startAnimation(animations[i]);
        }

        // Fades in the whole panel, which was made transparent before being attached.
        panelView.animate().alpha(1f).setDuration(300).start();
    }

    /**
     * Re-attaches the button at the panel's stored position, slides the three outer buttons back
     * toward it while fading them, and fades out the panel.
     */
    private void hidePanel(boolean left) {
        // Because panelParams and closeParams are one object, x is unchanged here. The y step
        // undoes the -51dp from showPanel, and the size becomes 44dp rather than the first 48dp.
        closeParams.x = panelParams.x;
        closeParams.y = panelParams.y + dpToPx(this, 51.0f);
        closeParams.width = dpToPx(this, 44.0f);
        closeParams.height = dpToPx(this, 44.0f);

        try {
            windowManager.addView(closeView, closeParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        TranslateAnimation[] animations = new TranslateAnimation[panelButtons.length];
        if (left) {
            animations[0] = createSlideAnimation(0.0f, 0.0f, 0.0f, 54.0f);
            animations[1] = createSlideAnimation(0.0f, -31.0f, 0.0f, 0.0f);
            animations[2] = createSlideAnimation(0.0f, -31.0f, 0.0f, -54.0f);
        } else {
            // The right-side offsets are not mirrors of the left-side ones (33 and 64 against 31,
            // and 51 against 54), so the two sides end at slightly different points.
            animations[0] = createSlideAnimation(0.0f, 33.0f, 0.0f, 51.0f);
            animations[1] = createSlideAnimation(0.0f, 64.0f, 0.0f, 0.0f);
            animations[2] = createSlideAnimation(0.0f, 33.0f, 0.0f, -51.0f);
        }

        // The panel is removed only after the first button's slide ends. Until then both windows
        // are attached, since closeView was re-added above. A tap in between may show a new panel,
        // so the one hidden here is kept.
        final View hiddenPanel = panelView;
        animations[0].setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    if(hiddenPanel != null && hiddenPanel.isShown()) {
                        windowManager.removeView(hiddenPanel);
                    }
                    if(fadeTimer != null) {
                        fadeTimer.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        for (int i = 0; i < panelButtons.length; i++) {
            if (i == 3 || panelButtons[i] == null) continue;
            panelButtons[i].animate().alpha(0f);
            panelButtons[i].startAnimation(animations[i]);
        }

        panelView.animate().alpha(0f).setDuration(300).start();
    }

    /**
     * Each inflation replaces panelButtons with a new array, so the arrays read by showPanel and
     * hidePanel always belong to the panel currently shown.
     */
    private View inflateLeftPanel() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.float_left, null);
        panelButtons = new View[4];
        bindPanelButtons(contentView, panelButtons);
        return contentView;
    }

    private View inflateRightPanel() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.float_right, null);
        panelButtons = new View[4];
        bindPanelButtons(contentView, panelButtons);
        return contentView;
    }

    /**
     * Turns the four dp values into pixels and builds a 300 ms translate. setFillAfter keeps each
     * button at its end offset after the animation finishes.
     */
    private TranslateAnimation createSlideAnimation(float fromX, float toX, float fromY, float toY) {
        TranslateAnimation anim = new TranslateAnimation(dpToPx(this, fromX), dpToPx(this, toX), dpToPx(this, fromY), dpToPx(this, toY));
        anim.setDuration(300);
        anim.setFillAfter(true);
        return anim;
    }

    /**
     * Wires every control of a newly inflated panel and then stores the controls in the caller's
     * array at fixed slots. The slot order has to match the animation order used in showPanel and
     * hidePanel.
     */
    private void bindPanelButtons(View contentView, View[] panelButtons) {
        ImageView ivCenter = contentView.findViewById(R.id.img_center);
        ImageView ivLight = contentView.findViewById(R.id.img_light);
        // Shows the light button as selected whenever the flash mode is anything other than OFF,
        // so the new panel reflects the current flash state.
        ivLight.setSelected(flashController.getMode() != FlashControl.Mode.OFF);
        ImageView ivMusic = contentView.findViewById(R.id.img_music);
        ImageView ivEnter = contentView.findViewById(R.id.img_enter);
        ivCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePanel(onLeftEdge);
                ignoreTouch = false;
            }
        });
        ivLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFlash(ivLight);
            }
        });
        ivMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the app is in the foreground, it is notified by broadcast. Otherwise
                // MainActivity is opened with page 3, and FLAG_ACTIVITY_NEW_TASK is needed because
                // the start comes from a service context.
                if (FlashCallApplication.isForeground()) {
                    Intent intent = new Intent();
                    intent.setAction("com.quaratro.ldsg.float.music");
                    sendBroadcast(intent);
                } else {
                    Intent intent = new Intent(FloatWindowService.this, MainActivity.class);
                    intent.putExtra("page", 3);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        // Closes the panel first. If the app is in the foreground it goes to the home screen,
        // otherwise it opens MainActivity.
        ivEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePanel(onLeftEdge);
                ignoreTouch = false;
                Intent intent;
                if (FlashCallApplication.isForeground()) {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(intent);
            }
        });
        // ACTION_OUTSIDE arrives only because the shared params carry FLAG_WATCH_OUTSIDE_TOUCH. A
        // touch anywhere outside the panel closes it like the center button does.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_OUTSIDE:
                        hidePanel(onLeftEdge);
                        ignoreTouch = false;
                        return false;
                }
                return false;
            }
        });
        panelButtons[0] = ivLight;
        panelButtons[1] = ivMusic;
        panelButtons[2] = ivEnter;
        panelButtons[3] = ivCenter;
    }

    /**
     * Creates the controller again if it is missing. It turns the flash on when the mode is OFF
     * and off otherwise, then marks the button selected only when it has just turned the flash on.
     */
    private void toggleFlash(View ivLight) {
        if (flashController == null) {
            flashController = new FlashController(appContext);
        }
        boolean on = flashController.getMode() == FlashControl.Mode.OFF;
        if (on) {
            flashController.start();
        } else {
            flashController.stop();
        }
        ivLight.setSelected(on);
    }
}
