package com.allero.privatebrowser.util;

import android.view.animation.Animation;

/**
 * An AnimationListener whose methods do nothing, so a subclass overrides only what it needs.
 */
public class BasicAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
