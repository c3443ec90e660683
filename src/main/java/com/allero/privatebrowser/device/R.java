package com.allero.privatebrowser.device;

public final class R {
    public static final class string {
        public static final int settings_add_contact_name = 2131755321;
        public static final int settings_add_contact_phone = 2131755322;

        private string() {
        }
    }

    private R() {
    }
}
