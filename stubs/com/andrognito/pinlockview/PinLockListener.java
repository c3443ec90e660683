// Working replacement for library PinLockView (com.andrognito.pinlockview), written from this app's callers.
package com.andrognito.pinlockview;

/** Told about PIN entry on a PinLockView. */
public interface PinLockListener {
    /** A full PIN was entered; the view then starts a fresh entry. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was added or deleted and the PIN is not yet complete. */
    void onPinChange(int pinLength, String intermediatePin);
}
