/*
 * Shows an upsell dialog with purchase, cancel and close controls. Every click handler logs an
 * analytics event only when mode is 1, so setSource("music") must be called before show for those
 * events. Purchase dismisses the dialog and then opens the pro version through FeedbackMailer.
 */
package com.quaratro.ldsg.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quaratro.ldsg.pro.R;
import com.quaratro.ldsg.util.FeedbackMailer;

public class ProVersionDialog extends Dialog {
    FirebaseAnalytics analytics;
    /**
     * 0 by default and 1 once setSource receives "music"; only 1 turns on the click events.
     */
    int mode = 0;
    public ProVersionDialog(@NonNull Context context) {
        super(context);
    }

    public void setSource(String source) {
        // source must be non-null. Any value other than "music" leaves mode at 0.
        if (source.equals("music"))
        {
            mode = 1;
        }
    }

    /**
     * Adds an "f" prefix and turns every dash into an underscore, e.g. "1-4-a" becomes "f1_4_a".
     * Nothing is logged before onCreate sets analytics or for an empty name, and the params bundle
     * is sent empty.
     */
    public void trackEvent(String event)
    {
        if (analytics != null && !TextUtils.isEmpty(event))
        {
            event = "f" + event;
            if (event.contains("-"))
            {
                event = event.replace("-", "_");
            }
            Bundle params = new Bundle();
            analytics.logEvent(event, params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pro_version_dialog);
        // analytics is assigned only here, so trackEvent does nothing until the dialog has been
        // created.
        analytics = FirebaseAnalytics.getInstance(getContext());
        Window window = getWindow();
        if (window != null)
        {
            // Replaces the default dialog background with a transparent one, so only the layout's
            // own content is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        findViewById(R.id.btn_purchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 1)
                {
                    trackEvent("1-4-flash-Music-VIP弹窗购买点击次数");
                }
                ProVersionDialog.this.dismiss();
                FeedbackMailer.openProVersion(getContext());
            }
        });

        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 1)
                {
                    trackEvent("1-4-flash-Music-VIP弹窗关闭点击次数");
                }
                ProVersionDialog.this.dismiss();
            }
        });

        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 1)
                {
                    trackEvent("1-4-flash-Music-VIP弹窗关闭点击次数");
                }
                ProVersionDialog.this.dismiss();
            }
        });
    }
}
