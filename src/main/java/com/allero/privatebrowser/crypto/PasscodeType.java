/*
 * Lists the two passcode kinds, PIN and pattern, each with a display name.
 */
package com.allero.privatebrowser.crypto;

public enum PasscodeType {
    PIN("Pin"),
    PATTERN("Pattern");

    private String displayName;

    PasscodeType(String displayName) {
        this.displayName = displayName;
    }

    public static String[] toDisplayNames() {
        // Names follow declaration order, giving {"Pin", "Pattern"}.
        String[] result = new String[2];
        for (int i = 0; i < values().length; i++) {
            result[i] = values()[i].displayName;
        }
        return result;
    }

    public String getDisplayName() {
        return displayName;
    }
}
