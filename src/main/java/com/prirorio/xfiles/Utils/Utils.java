package com.prirorio.xfiles.Utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Share and rate actions of the floating-button menu. The store link is built from the package
 * name.
 */
public class Utils {
    private static final String STORE_WEB_PAGE = "https://play.google.com/store/apps/details?id=";

    public static void ShareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, STORE_WEB_PAGE + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, "Share via"));
    }

    // The store app first; the web page when no activity handles market:// links.
    public static void RateApp(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_PAGE + context.getPackageName())));
        }
    }
}
