package com.quaratro.ldsg.ui;

import android.os.Bundle;
import android.support.v4.app.n;
import android.support.v4.app.r;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.flyco.tablayout.SegmentTabLayout;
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
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((MainActivity) activity).a(toolbar);
        final SegmentTabLayout tabLayout = (SegmentTabLayout) view.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        pagerAdapter = new HomePagerAdapter(
                o()
        );
        viewPager.setAdapter(pagerAdapter);
        // Labels must stay in the pager's page order, matching getPageTitle.
        tabLayout.setTabData(new String[]{"FLASH", "PREFERENCE"});
        // Selecting a tab moves the pager, and the page listener below moves the tab, keeping both
        // in step.
        tabLayout.setOnTabSelectListener(new com.flyco.tablayout.a.a() {
            @Override
            public void a(int position) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public void b(int position) {

            }
        });
        viewPager.a(new ViewPager.f() {
            @Override
            public void a(int i, float v, int i1) {

            }

            @Override
            public void a(int position) {
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void b(int i) {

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
        // Position 4 opens the preference page. Any other value opens the flash page and is passed
        // on as FlashFragment's inner page: 0 Call, 1 Notification, 2 Music.
        if (position == 4) {
            if (viewPager != null)
                viewPager.setCurrentItem(1);
        } else {
            if (viewPager != null)
                viewPager.setCurrentItem(0);
            // flashFragment is null until the adapter first builds page 0; until then the inner
            // page is not changed.
            if (pagerAdapter != null && flashFragment != null) {
                flashFragment.setPage(position);
            }
        }

    }

    class HomePagerAdapter extends r {

        public int flashPosition;

        public HomePagerAdapter(n fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.i getItem(int position) {
            switch (position) {
                case 0:
                    // Cached so selectPage reaches the same instance the pager shows.
                    // flashPosition starts at 0, so the Call page is shown first.
                    if (flashFragment == null)
                        flashFragment = FlashFragment.newInstance(flashPosition);
                    return flashFragment;
                case 1:
                    // Unlike FlashFragment, a new instance is returned on every call.
                    return PreferenceFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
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
