/*
 * Shows one fragment at a time in R.id.content, swapped by the side-menu buttons, and sends page
 * requests from the "page" extra or the music broadcast to HomeFragment, building a new one when
 * another screen has replaced it. Screens hand their toolbar to setToolbar so the drawer toggle
 * follows them. previewFlash creates one FlashController on first use, and onDestroy stops it.
 */
package com.quaratro.ldsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.quaratro.ldsg.base.BaseActivity;
import com.quaratro.ldsg.flash.FlashControl;
import com.quaratro.ldsg.flash.FlashController;
import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.ui.HomeFragment;
import com.quaratro.ldsg.ui.SettingsFragment;
import com.quaratro.ldsg.ui.TranslateFragment;

/**
 * Hosts the screens behind a side menu: HomeFragment, SettingsFragment and TranslateFragment.
 * The "page" extra and the floating window's music broadcast select a page of HomeFragment.
 */
public class MainActivity extends BaseActivity {
    private DrawerLayout drawerLayout;
    /**
     * The last HomeFragment created; after a menu switch it is no longer added, which showHomePage
     * checks.
     */
    private HomeFragment homeFragment;
    /**
     * Created on the first preview only, hence the null check in onDestroy.
     */
    private FlashController flashController;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Registered in initView and unregistered in onDestroy; any broadcast on the action opens page
     * 3, whatever the intent carries.
     */
    private final BroadcastReceiver musicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showHomePage(3);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected String getActivityName() {
        return MainActivity.class.getSimpleName();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Must be set before showHome, because showFragment closes the drawer.
        drawerLayout = findViewById(R.id.drawer_layout);
        showHome();
        findViewById(R.id.menu_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHome();
            }
        });
        findViewById(R.id.menu_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(SettingsFragment.newInstance());
            }
        });
        findViewById(R.id.menu_translate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(TranslateFragment.newInstance());
            }
        });
        registerReceiver(musicReceiver, new IntentFilter("com.quaratro.ldsg.float.music"));
    }

    private void showFragment(Fragment fragment) {
        drawerLayout.closeDrawer(GravityCompat.START);
        // commitNow applies the replace at once, so homeFragment.isAdded() is already true when
        // showHome returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitNow();
    }

    private void showHome() {
        homeFragment = HomeFragment.newInstance();
        showFragment(homeFragment);
    }

    /**
     * The page numbers are HomeFragment.selectPage's: 0 Call, 1 Notification, 2 and 3 Music,
     * 4 Preference.
     */
    private void showHomePage(int page) {
        // Example: with Settings shown, a music broadcast finds the old HomeFragment detached,
        // builds a new one and then selects page 3 on it.
        if (!homeFragment.isAdded()) {
            showHome();
        }
        homeFragment.selectPage(page);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, onResume would keep reading the intent that first started the
        // activity and miss a new page extra.
        setIntent(intent);
    }

    /**
     * Runs after start and after each new intent, once the home screen's pager exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent().hasExtra("page")) {
            showHomePage(getIntent().getIntExtra("page", 0));
            // Removed so that a later resume, such as returning from another app, does not jump to
            // the page again.
            getIntent().removeExtra("page");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initView; the torch is stopped so a preview does not keep
        // blinking after the screen is gone.
        unregisterReceiver(musicReceiver);
        if (flashController != null) {
            flashController.stop();
        }
    }

    /**
     * Each screen's own toolbar becomes the action bar, with the toggle that opens the side menu.
     */
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        // Each call replaces the toggle; removing the old listener keeps earlier toolbars' toggles
        // from piling up on the drawer.
        if (drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.menu_open, R.string.menu_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Brings the toggle's icon in line with whether the drawer is open right now.
        drawerToggle.syncState();
    }

    public boolean previewFlash(int onTime, int offTime) {
        // -1 repeats without end, so this overload blinks until the next call or onDestroy stops
        // it.
        return previewFlash(onTime, offTime, -1);
    }

    /**
     * Blinks the torch and returns true when it is off; stops it and returns false when it is on.
     * A times of -1 blinks until stopped.
     */
    public boolean previewFlash(int onTime, int offTime, int times) {
        if (flashController == null) {
            flashController = new FlashController(this);
        }
        // Any mode other than OFF counts as running, not only a preview, so this call stops
        // whatever blinking the controller reports.
        if (flashController.getMode() != FlashControl.Mode.OFF) {
            flashController.stop();
            return false;
        }
        flashController.setDurations(onTime, offTime);
        flashController.setRepeatCount(times);
        flashController.start();
        return true;
    }
}
