/*
 * Container page that shows the Call, Notification and Music flash settings as swipeable tabs. A
 * FragmentPagerAdapter on the child fragment manager supplies the three pages, and a
 * SlidingTabLayout is tied to the EventViewPager. The starting page comes from the "page" argument
 * of newInstance, and setPage changes it later once the view exists.
 */
package com.quaratro.ldsg.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.flyco.tablayout.SlidingTabLayout;
import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.pro.R;

/**
 * 闪光通知发光设置
 * <p>
 */
public class FlashFragment extends BaseFragment {
    private FlashPagerAdapter pagerAdapter;
    private EventViewPager viewPager;

    public static FlashFragment newInstance(int page) {
        Bundle bundle = new Bundle();
        // onViewCreated reads this key to choose the first page shown.
        bundle.putInt("page", page);
        FlashFragment fragment = new FlashFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /*======================================================================================
     * Lifecycle
     * ====================================================================================*/

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_flash;
    }

    @Override
    public String getFragmentName() {
        return FlashFragment.class.getSimpleName();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SlidingTabLayout tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.viewpager);

        pagerAdapter = new FlashPagerAdapter(getChildFragmentManager()
        );
        viewPager.setAdapter(pagerAdapter);
        // With 3 pages and a limit of 3, all three page fragments stay created while the user
        // moves between tabs.
        viewPager.setOffscreenPageLimit(3);
        // setViewPager must come after setAdapter, because the tab layout builds its tabs from the
        // adapter's count and titles.
        tabLayout.setViewPager(viewPager);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when the key is absent, which is the Call page.
            int page = bundle.getInt("page");
            viewPager.setCurrentItem(page);
        }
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

    /**
     * Before onViewCreated or after the view is gone, viewPager may be null and the call does
     * nothing. The first page then comes only from the "page" argument.
     */
    public void setPage(int page) {
        if (viewPager != null)
            viewPager.setCurrentItem(page);
    }

    class FlashPagerAdapter extends FragmentPagerAdapter {

        public FlashPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0, 1 and 2 map to Call, Notification and Music, the same order as
            // getPageTitle.
            switch (position) {
                case 0:
                    return FlashCallFragment.newInstance();
                case 1:
                    return NotificationFragment.newInstance();
                case 2:
                    return MusicFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // This must match the cases in getItem and getPageTitle. A higher count would reach
            // the null and default branches.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Call";
                case 1:
                    return "Notification";
                case 2:
                    return "Music";
                default:
                    return super.getPageTitle(position);
            }
        }
    }
}
