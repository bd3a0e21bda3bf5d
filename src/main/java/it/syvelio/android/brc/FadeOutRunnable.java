/*
 * Animates a view's alpha from its current value to 0 over 500 ms. It then passes itself to
 * FadeOutListener, which reads the view field to set the view GONE.
 */
package it.syvelio.android.brc;

import android.animation.ObjectAnimator;
import android.view.View;

class FadeOutRunnable implements Runnable {
    final View view;

    FadeOutRunnable(SettingsActivity activity, View view) {
        this.view = view;
    }

    @Override
    public void run() {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, View.ALPHA, 0f);

        fadeOut.setDuration(500);
        fadeOut.addListener(new FadeOutListener(this));
        fadeOut.start();
    }
}
