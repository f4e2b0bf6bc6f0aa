/*
 * Inflates the layout without attaching it and runs lazyLoad only once both the view exists and
 * the page is marked visible to the user, whichever of the two happens last. trackEvent logs
 * analytics through the activity saved at attach time.
 */
package com.quaratro.ldsg.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Inflates getLayoutId() and calls each hook at one lifecycle point: init and initData on create,
 * initViews and initListeners once the view exists, lazyLoad the first time the page is shown to
 * the user, release when the view is destroyed.
 */
public abstract class BaseFragment extends Fragment {
    protected Activity activity;
    /**
     * Never reset, so lazyLoad runs at most once per fragment instance, even when its view is
     * destroyed and created again.
     */
    private boolean loaded;

    protected abstract int getLayoutId();

    public abstract String getFragmentName();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stays null until attach, so trackEvent logs nothing before it.
        activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false leaves attaching the view to the fragment manager.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        initListeners();
        loadOnce();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager can set the hint before the view exists; loadOnce then waits, and onViewCreated
        // triggers it instead.
        loadOnce();
    }

    private void loadOnce() {
        // The hint is true by default, so outside a pager lazyLoad runs as soon as the view is
        // created.
        if (!loaded && getUserVisibleHint() && getView() != null) {
            loaded = true;
            lazyLoad();
        }
    }

    @Override
    public void onDestroyView() {
        // Called before super so subclasses can still reach their views while releasing.
        release();
        super.onDestroyView();
    }

    /**
     * Event names get an "f" prefix and dashes become underscores, as in ProVersionDialog.
     */
    protected void trackEvent(String event) {
        if (activity != null && !TextUtils.isEmpty(event)) {
            // Example: "home-open" is logged as "fhome_open".
            FirebaseAnalytics.getInstance(activity).logEvent(("f" + event).replace("-", "_"), new Bundle());
        }
    }

    protected void init(Bundle savedInstanceState) {
    }

    protected void initData(Bundle savedInstanceState) {
    }

    protected void initViews() {
    }

    protected void initListeners() {
    }

    protected void lazyLoad() {
    }

    protected void release() {
    }
}
