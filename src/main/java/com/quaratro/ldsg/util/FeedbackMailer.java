/*
 * Two static helpers that open another app: a mail composer for feedback, and the app's own store
 * listing, looked up by this package's name.
 */
package com.quaratro.ldsg.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quaratro.ldsg.pro.R;

public class FeedbackMailer {

    /**
     * Opens a mail composer addressed to the feedback address; without a mail app nothing opens.
     */
    public static void sendEmail(Activity activity) {
        // SENDTO with a mailto URI matches only mail apps, not every app that can share text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " feedback");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The failure is only printed; the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * Opens the app's store page, or its web page when no store app handles it.
     */
    public static void openProVersion(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // When no app handles the store scheme, the same intent is pointed at the web listing
        // instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }
        // Needed because the context may be the application rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
