package com.prirorio.xfiles.Utils;

import android.view.View;

/**
 * Animations of the floating-button menu: the small buttons slide and fade in and out, the main
 * button turns.
 */
public class ViewAnimation {
    private static final long DURATION = 200;

    public static void init(View v) {
        v.setVisibility(View.GONE);
        v.setTranslationY(v.getHeight());
        v.setAlpha(0f);
    }

    public static void showIn(View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        v.setTranslationY(v.getHeight());
        v.animate().setDuration(DURATION).translationY(0).alpha(1f);
    }

    public static void showOut(View v) {
        // The end action runs only when the animation is not cancelled by a following showIn.
        v.animate().setDuration(DURATION).translationY(v.getHeight()).alpha(0f)
                .withEndAction(() -> v.setVisibility(View.GONE));
    }

    public static boolean rotateFab(View v, boolean rotate) {
        v.animate().setDuration(DURATION).rotation(rotate ? 135f : 0f);
        return rotate;
    }
}
