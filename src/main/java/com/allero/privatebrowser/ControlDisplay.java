package com.allero.privatebrowser;

/**
 * A screen whose bars a tap on its content shows and hides.
 */
public interface ControlDisplay {

    boolean isShowing();

    void hideControls();

    void showControls();
}
