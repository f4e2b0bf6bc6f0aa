/*
 * Shows a translation-help screen whose toolbar is handed to MainActivity. Tapping the send-email
 * image records a tracking event and then calls FeedbackMailer.sendEmail with the host activity.
 * The BaseFragment init hooks are left empty, so all wiring happens in onViewCreated.
 */
package com.quaratro.ldsg.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.quaratro.ldsg.MainActivity;
import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.util.FeedbackMailer;

public class TranslateFragment extends BaseFragment {

    public static TranslateFragment newInstance() {
        return new TranslateFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_translate;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((MainActivity) activity).setToolbar(toolbar);
        // The listener is attached on each view creation, so a recreated view gets a new listener
        // bound to the current activity field.
        view.findViewById(R.id.img_send_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("3-4-1\u4fa7\u8fb9\u680f-\u5e2e\u6211\u7ffb\u8bd1-\u53d1\u9001\u90ae\u4ef6\u70b9\u51fb\u6b21\u6570");
                FeedbackMailer.sendEmail(activity);
            }
        });
    }

    @Override
    public String getFragmentName() {
        // Returns the plain class name, "TranslateFragment", with no package.
        return TranslateFragment.class.getSimpleName();
    }
}
