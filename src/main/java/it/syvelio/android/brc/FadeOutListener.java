/*
 * Sets the view held by a FadeOutRunnable to GONE once its fade-out animation ends, so the now
 * transparent view no longer takes layout space or receives touches.
 */
package it.syvelio.android.brc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class FadeOutListener extends AnimatorListenerAdapter {
    final FadeOutRunnable runnable;

    FadeOutListener(FadeOutRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        runnable.view.setVisibility(View.GONE);
    }
}
