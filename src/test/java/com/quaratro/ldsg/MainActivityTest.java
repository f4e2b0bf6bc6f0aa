/*
 * Robolectric tests for MainActivity's two-level navigation. startMain builds and sets up the
 * activity from an intent, content reads whatever fragment sits in R.id.content, find walks the
 * fragment tree depth-first, and flashPager reaches the ViewPager inside the first child fragment
 * of the content. The first test checks that the outer tab layout and outer pager follow each
 * other, that the three inner tabs move the inner pager, and that the side menu swaps the content
 * fragment. The second test checks how the "page" extra, a new intent and a music broadcast choose
 * outer and inner pages.
 */
package com.quaratro.ldsg;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.flyco.tablayout.SegmentTabLayout;
import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.ui.HomeFragment;
import com.quaratro.ldsg.ui.SettingsFragment;
import com.quaratro.ldsg.ui.TranslateFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    /**
     * The activity goes through create, start and resume in setup() before idle(500) runs, so
     * callers get it with its fragments attached.
     */
    static MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(500);
        return main;
    }

    /**
     * Returns null when nothing is attached to R.id.content; callers check its type or cast it
     * straight away.
     */
    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * The fragment of that class, however deep it is nested.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        // Searches in the order each manager lists its fragments and descends before trying the
        // next sibling, so the first match in that order wins.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
            // Only added fragments are searched below; a fragment that is not added contributes no
            // children.
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        // Null when no fragment of the type exists anywhere under this manager.
        return null;
    }

    /**
     * The FLASH page's inner pager: Call, Notification, Music.
     */
    static ViewPager flashPager(MainActivity main) {
        // Assumes the content fragment's first child has a view holding R.id.viewpager; with any
        // other content this throws instead of returning null.
        return (ViewPager) content(main).getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.viewpager);
    }

    @Test
    public void tabsAndPagesFollowEachOtherAndTheMenuOpensEachScreen() {
        MainActivity main = startMain(new Intent());
        assertTrue(content(main) instanceof HomeFragment);
        SegmentTabLayout tabs = main.findViewById(R.id.tab_layout);
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(2, tabs.getChildCount());

        // Both directions are checked: clicking segment 1 must move the outer pager to 1, and
        // moving the pager back to 0 must select segment 0.
        tabs.getChildAt(1).performClick();
        idle(500);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        idle(500);
        assertTrue(tabs.getChildAt(0).isSelected());

        // The first child of the home content holds its own tab layout, with one child per inner
        // page.
        ViewGroup flashTabs = (ViewGroup) content(main).getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.tab_layout);
        assertEquals(3, flashTabs.getChildCount());
        flashTabs.getChildAt(2).performClick();
        idle(500);
        assertEquals(2, flashPager(main).getCurrentItem());

        // Each menu item replaces the content fragment, and the home item brings HomeFragment
        // back.
        click(main, R.id.menu_settings);
        assertTrue(content(main) instanceof SettingsFragment);
        click(main, R.id.menu_translate);
        assertTrue(content(main) instanceof TranslateFragment);
        click(main, R.id.menu_home);
        assertTrue(content(main) instanceof HomeFragment);
    }

    @Test
    public void thePageExtraAndTheFloatMusicBroadcastSelectThePage() {
        // The extra maps onto pages as follows in this test: 4 selects outer page 1, 3 selects
        // inner page 2, and 1 selects inner page 1.
        MainActivity main = startMain(new Intent().putExtra("page", 4));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("page", 3)).setup();
        idle(500);
        assertEquals(2, flashPager(controller.get()).getCurrentItem());
        // As Android delivers a new intent to the running activity: paused, the intent, resumed.
        controller.pause().newIntent(new Intent().putExtra("page", 1)).resume();
        idle(500);
        assertEquals(1, flashPager(controller.get()).getCurrentItem());

        // Leaving home for Settings first shows that the broadcast both restores HomeFragment and
        // selects inner page 2.
        click(controller.get(), R.id.menu_settings);
        app.sendBroadcast(new Intent("com.quaratro.ldsg.float.music"));
        idle(500);
        assertTrue(content(controller.get()) instanceof HomeFragment);
        assertEquals(2, flashPager(controller.get()).getCurrentItem());
    }
}
