/*
 * Top screen with two pages, FLASH and PREFERENCE, in a ViewPager. A SegmentTabLayout and the
 * pager keep each other's selection in step. selectPage lets outside code open either page, and
 * for FLASH also a tab inside the nested FlashFragment. The adapter caches the FlashFragment in a
 * field so selectPage can reach the instance on screen. Until that instance exists, the wanted
 * inner tab is held in the adapter's flashPosition and passed to FlashFragment.newInstance.
 */
package com.quaratro.ldsg.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.quaratro.ldsg.MainActivity;
import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.pro.R;

/**
 * 主界面
 * <p>
 */
public class HomeFragment extends BaseFragment {

    private ViewPager       viewPager;
    private HomePagerAdapter pagerAdapter;
    private FlashFragment flashFragment;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /*======================================================================================
     * Lifecycle
     * ====================================================================================*/

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public String getFragmentName() {
        return HomeFragment.class.getSimpleName();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((MainActivity) activity).setToolbar(toolbar);
        final SegmentTabLayout tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.viewpager);
        pagerAdapter = new HomePagerAdapter(
                getChildFragmentManager()
        );
        viewPager.setAdapter(pagerAdapter);
        // The labels are set here directly and must stay in the same order as the adapter pages.
        // Tab selection moves the pager, and a page change moves the tab back, so either can lead.
        tabLayout.setTabData(new String[]{"FLASH", "PREFERENCE"});
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    protected void init(Bundle savedInstanceState) {
    }

    /*======================================================================================
     * Method
     * ====================================================================================*/

    @Override
    protected void lazyLoad() {

    }

    @Override
    protected void release() {
    }

    public void selectPage(int position) {
        // 4 is the one value that opens PREFERENCE. Any other value opens FLASH and is used as the
        // inner tab index. For example, selectPage(2) shows FLASH with the Music tab inside it.
        if (position == 4) {
            if (viewPager != null)
                viewPager.setCurrentItem(1);
        } else {
            if (viewPager != null)
                viewPager.setCurrentItem(0);
            // flashFragment is null until the adapter first builds page 0; until then the inner
            // page is kept for it as flashPosition.
            if (pagerAdapter != null && flashFragment != null) {
                flashFragment.setPage(position);
            } else if (pagerAdapter != null) {
                pagerAdapter.flashPosition = position;
            }
        }

    }

    class HomePagerAdapter extends FragmentPagerAdapter {

        /**
         * This is read only when getItem first builds page 0. Setting it afterwards has no effect.
         */
        public int flashPosition;

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Cached so selectPage reaches the same instance the pager shows.
                    // flashPosition starts at 0, so the Call page is shown first unless
                    // selectPage set another.
                    if (flashFragment == null)
                        flashFragment = FlashFragment.newInstance(flashPosition);
                    return flashFragment;
                case 1:
                    return PreferenceFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // This must match getItem's cases and the two tab labels.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "FLASH";
                case 1:
                    return "PREFERENCE";
                default:
                    return super.getPageTitle(position);
            }
        }
    }
}
