/*
 * Launch screen that plays entry animations and then opens MainActivity. The background fades in,
 * the logo slides up, and the container's children slide down and fade in one after another. A
 * lifecycle observer posts the jump 2500 ms after each resume and removes it on pause. It always
 * uses the current value of the handler field.
 */
package com.quaratro.ldsg.ui;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.quaratro.ldsg.MainActivity;
import com.quaratro.ldsg.base.BaseActivity;
import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.util.DisplayUtil;

/**
 * 启动页面
 * <p>
 */
public class SplashActivity extends BaseActivity {
    /**
     * startHandle replaces this on each resume, and removeHandle clears the one set last.
     */
    Handler handler = new Handler();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected String getActivityName() {
        return SplashActivity.class.getSimpleName();
    }


    @Override
    public void initView(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The layout flags let the content extend under the status bar, which is made
            // transparent. setStatusBarColor exists only from API 21, so the whole block is
            // guarded.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        ImageView bg = findViewById(R.id.img_bg);
        ImageView logo = findViewById(R.id.img_logo);
        ViewGroup container = findViewById(R.id.container);

        // The background fades to fully opaque over 600 ms.
        ViewCompat.animate(bg)
                .alpha(1.0f)
                .setDuration(600L)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // The logo starts rising 212 dp at 300 ms and finishes at 1300 ms.
        ViewCompat.animate(logo)
                .translationY(-DisplayUtil.dpToPx(context, 212.0f))
                .setStartDelay(300L)
                .setDuration(1000L)
                .setInterpolator(new DecelerateInterpolator(1.2f))
                .start();

        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);

            // Child i starts at 500 + 300 * i ms and runs 1000 ms. For example, the third child (i
            // = 2) moves from 1100 to 2100 ms, shifting 20 dp down as it fades in.
            ViewCompat.animate(child)
                    .translationY(DisplayUtil.dpToPx(context, 20.0f))
                    .alpha(1.0f)
                    .setStartDelay(500 + 300 * i)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(1000L)
                    .start();
        }

        final Runnable openMain = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // finish removes the splash from the back stack, so Back from MainActivity does
                // not show it again.
                finish();
            }
        };
        // The timer is armed on resume and cleared on pause, so leaving the splash cancels the jump
        // to MainActivity, and coming back waits the full 2500 ms again.
        abstract class SplashListener implements LifecycleObserver {

            /**
             * The lifecycle calls these annotated methods on the matching events, and the
             * anonymous subclass below supplies their bodies.
             */
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            public abstract void startHandle();

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            public abstract void removeHandle();
        }

        SplashListener listener = new SplashListener() {
            @Override
            public void startHandle() {
                // A new handler on each resume; removeHandle clears every pending message on the
                // current one.
                handler = new Handler();
                handler.postDelayed(openMain, 2500);
            }

            @Override
            public void removeHandle() {
                // A null token removes every pending callback and message on this handler,
                // including openMain.
                handler.removeCallbacksAndMessages(null);
            }
        };

        // The observer is added while the view is being set up. When the activity later reaches
        // resume, startHandle runs and arms the timer.
        getLifecycle().addObserver(listener);
    }
}
