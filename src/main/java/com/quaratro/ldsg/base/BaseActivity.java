/*
 * Fixes the order every activity starts in: content view set, context field filled, then the
 * subclass's initView, so initView can already find views and use context.
 */
package com.quaratro.ldsg.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Sets the subclass's layout as content, then hands over to initView.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        context = this;
        initView(savedInstanceState);
    }

    protected abstract int getLayoutId();

    protected abstract String getActivityName();

    public abstract void initView(Bundle savedInstanceState);
}
